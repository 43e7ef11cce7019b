package com.pelladex.videosupport;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Base comune di handler, viste ed editor (senza annotazioni di DI).
 */
public abstract class APart {

	private static final String COLUMN_ORDER = "columnOrder";
	private static final String COLUMN_WIDTHS = "columnWidths";

	private Shell busyShell;

	/**
	 * Stampa lo stack trace e mostra il messaggio dell'eccezione; con controllo nullo usa la shell attiva.
	 */
	protected void showErrMsg(Exception e, Control control) {
		e.printStackTrace();
		try {
			Shell shell = control != null && !control.isDisposed() ? control.getShell() : null;
			FocusMessageDialog.openError(shell, "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gli elementi della selezione del tipo indicato, in un array di quel tipo; selezione nulla: array vuoto.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T[] adaptArraySelection(Class<T> type, Object[] selection) {
		Object[] found = selection == null ? new Object[0]
				: Arrays.stream(selection).filter(type::isInstance).toArray();
		T[] result = (T[]) Array.newInstance(type, found.length);
		System.arraycopy(found, 0, result, 0, found.length);
		return result;
	}

	/**
	 * Pubblica la selezione del viewer: l'elemento se è uno solo, Object[] se sono più, null se nessuno.
	 */
	protected void registerSelectionService(StructuredViewer viewer, ESelectionService selectionService) {
		viewer.addSelectionChangedListener(event -> {
			IStructuredSelection sel = event.getStructuredSelection();
			selectionService.setSelection(sel.size() == 1 ? sel.getFirstElement() : sel.size() > 1 ? sel.toArray() : null);
		});
	}

	/**
	 * Ripristina ordine e larghezze delle colonne; ignora valori assenti o non validi.
	 */
	protected void restoreLayout(TableViewer viewer, IEclipsePreferences prefs) {
		if (prefs == null)
			return;
		Table table = viewer.getTable();
		int n = table.getColumnCount();
		int[] order = toInts(prefs.get(COLUMN_ORDER, null), n);
		if (order != null && Arrays.equals(Arrays.stream(order).sorted().toArray(), IntStream.range(0, n).toArray()))
			table.setColumnOrder(order);
		int[] widths = toInts(prefs.get(COLUMN_WIDTHS, null), n);
		if (widths != null)
			for (int i = 0; i < n; i++)
				if (widths[i] >= 0)
					table.getColumn(i).setWidth(widths[i]);
	}

	/**
	 * Memorizza ordine e larghezze delle colonne (il chiamante esegue il flush).
	 */
	protected void storeLayout(TableViewer viewer, IEclipsePreferences prefs) {
		if (prefs == null)
			return;
		Table table = viewer.getTable();
		if (table.isDisposed())
			return;
		int[] widths = new int[table.getColumnCount()];
		for (int i = 0; i < widths.length; i++)
			widths[i] = table.getColumn(i).getWidth();
		prefs.put(COLUMN_ORDER, toText(table.getColumnOrder()));
		prefs.put(COLUMN_WIDTHS, toText(widths));
	}

	private static String toText(int[] values) {
		return String.join(",", Arrays.stream(values).mapToObj(Integer::toString).toArray(String[]::new));
	}

	private static int[] toInts(String text, int count) {
		if (text == null || text.isBlank())
			return null;
		try {
			int[] v = Arrays.stream(text.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
			return v.length == count ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Cursore di attesa sulla shell attiva */
	protected void setBusy() {
		Display d = Display.getCurrent();
		Shell shell = d != null ? d.getActiveShell() : null;
		if (shell == null)
			return;
		setIdle();
		busyShell = shell;
		shell.setCursor(d.getSystemCursor(SWT.CURSOR_WAIT));
	}

	/** Toglie il cursore di attesa (anche se setBusy non è stato chiamato) */
	protected void setIdle() {
		if (busyShell != null && !busyShell.isDisposed())
			busyShell.setCursor(null);
		busyShell = null;
	}
}
