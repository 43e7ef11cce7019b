package com.pelladex.videosupport;

import com.pelladex.common.AppDefaults;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;

/**
 * Costruisce le colonne di un TableViewer dalle proprietà leggibili (getter pubblici) di una classe bean, nell'ordine
 * di dichiarazione dei getter. Le proprietà marcate {@link java.beans.Transient} non sono mostrate. Intestazione =
 * nome della proprietà ("prodCalendarTool" → "Prod calendar tool").
 */
public final class ATableBuilder {

	private final TableViewer viewer;
	private final String[] properties;
	private final String[] titles;
	private final Class<?> beanClass;
	private final int[] widths;

	private ATableBuilder(TableViewer viewer, String[] properties, String[] titles, Class<?> beanClass, int[] widths) {
		this.viewer = viewer;
		this.properties = properties;
		this.titles = titles;
		this.beanClass = beanClass;
		this.widths = widths;
	}

	/**
	 * @param properties proprietà da mostrare, in quell'ordine (null = tutte)
	 * @param titles intestazioni parallele a properties (null = dal nome della proprietà)
	 * @param widths larghezze in pixel parallele alle colonne (null = pesi uguali)
	 */
	public static ATableBuilder get(TableViewer viewer, String[] properties, String[] titles, Class<?> beanClass,
			int[] widths) {
		return new ATableBuilder(viewer, properties, titles, beanClass, widths);
	}

	public void init() throws Exception {
		List<PropertyDescriptor> columns = columns();
		TableColumnLayout layout = viewer.getTable().getParent().getLayout() instanceof TableColumnLayout tl ? tl : null;
		for (int i = 0; i < columns.size(); i++) {
			Method getter = columns.get(i).getReadMethod();
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(titles != null && i < titles.length ? titles[i] : title(columns.get(i).getName()));
			column.getColumn().setResizable(true);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					try {
						return text(getter.invoke(element));
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
						return "";
					}
				}
			});
			boolean pixel = widths != null && i < widths.length;
			if (layout != null)
				layout.setColumnData(column.getColumn(), pixel ? new ColumnPixelData(widths[i]) : new ColumnWeightData(10, 60));
			else
				column.getColumn().setWidth(pixel ? widths[i] : 100);
		}
	}

	static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof LocalDate d)
			return AppDefaults.DATE_FORMATTER.format(d);
		if (value instanceof Boolean b)
			return b ? "Sì" : "No";
		return value.toString();
	}

	private List<PropertyDescriptor> columns() throws Exception {
		List<PropertyDescriptor> all = new ArrayList<>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors())
			if (pd.getReadMethod() != null && !Boolean.TRUE.equals(pd.getValue("transient")))
				all.add(pd);
		if (properties != null) {
			List<PropertyDescriptor> chosen = new ArrayList<>();
			for (String p : properties)
				chosen.add(all.stream().filter(pd -> pd.getName().equals(p)).findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Proprietà sconosciuta: " + p)));
			return chosen;
		}
		List<String> order = methodOrder(beanClass);
		all.sort(Comparator.comparingInt((PropertyDescriptor pd) -> {
			int i = order.indexOf(pd.getReadMethod().getName());
			return i < 0 ? Integer.MAX_VALUE : i;
		}).thenComparing(PropertyDescriptor::getName));
		return all;
	}

	private static String title(String name) {
		String words = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	/**
	 * Nomi dei metodi nell'ordine del file .class (= ordine di dichiarazione), risalendo le superclassi; la
	 * reflection non garantisce quest'ordine. Lista vuota se il file non è leggibile.
	 */
	private static List<String> methodOrder(Class<?> cls) {
		List<String> names = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			String file = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
			try (InputStream in = c.getResourceAsStream(file)) {
				if (in != null)
					names.addAll(readMethodNames(new DataInputStream(new ByteArrayInputStream(in.readAllBytes()))));
			} catch (IOException | RuntimeException e) {
				// ordine alfabetico per questa classe
			}
		}
		return names;
	}

	private static List<String> readMethodNames(DataInputStream in) throws IOException {
		in.skipBytes(8); // magic, versione
		int count = in.readUnsignedShort();
		String[] utf8 = new String[count];
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			switch (tag) {
			case 1 -> utf8[i] = in.readUTF();
			case 7, 8, 16, 19, 20 -> in.skipBytes(2);
			case 15 -> in.skipBytes(3);
			case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipBytes(4);
			case 5, 6 -> {
				in.skipBytes(8);
				i++;
			}
			default -> throw new IOException("constant pool tag " + tag);
			}
		}
		in.skipBytes(6); // access, this, super
		in.skipBytes(2 * in.readUnsignedShort()); // interfaces
		skipMembers(in, null, utf8); // fields
		List<String> names = new ArrayList<>();
		skipMembers(in, names, utf8); // methods
		return names;
	}

	private static void skipMembers(DataInputStream in, List<String> names, String[] utf8) throws IOException {
		int n = in.readUnsignedShort();
		for (int i = 0; i < n; i++) {
			in.skipBytes(2);
			String name = utf8[in.readUnsignedShort()];
			if (names != null)
				names.add(name);
			in.skipBytes(2);
			int attributes = in.readUnsignedShort();
			for (int a = 0; a < attributes; a++) {
				in.skipBytes(2);
				in.readFully(new byte[in.readInt()]);
			}
		}
	}
}
