package com.pelladex.videosupport;

import com.pelladex.common.AppDefaults;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.time.LocalDate;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;

/**
 * Costruisce le colonne di un TableViewer (il cui contenitore ha un TableColumnLayout) dalle proprietà leggibili
 * (getter pubblici) di una classe bean, in ordine di nome. Le proprietà marcate {@link java.beans.Transient} non sono
 * mostrate. Intestazione = nome della proprietà ("prodCalendarTool" → "Prod calendar tool").
 */
public final class ATableBuilder {

	private final TableViewer viewer;
	private final Class<?> beanClass;

	private ATableBuilder(TableViewer viewer, Class<?> beanClass) {
		this.viewer = viewer;
		this.beanClass = beanClass;
	}

	/** properties, titles e widths non sono usati: colonne, intestazioni e larghezze vengono dalla classe bean. */
	public static ATableBuilder get(TableViewer viewer, String[] properties, String[] titles, Class<?> beanClass,
			int[] widths) {
		return new ATableBuilder(viewer, beanClass);
	}

	public void init() throws Exception {
		TableColumnLayout layout = (TableColumnLayout) viewer.getTable().getParent().getLayout();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
			Method getter = pd.getReadMethod();
			if (getter == null || Boolean.TRUE.equals(pd.getValue("transient")))
				continue;
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(title(pd.getName()));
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
			layout.setColumnData(column.getColumn(), new ColumnWeightData(10, 60));
		}
	}

	private static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof LocalDate d)
			return AppDefaults.DATE_FORMATTER.format(d);
		if (value instanceof Boolean b)
			return b ? "Sì" : "No";
		return value.toString();
	}

	private static String title(String name) {
		String words = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}
}
