/*
 * Checks that ViewSortProvider sorts a TableViewer from header clicks. The first click on a column
 * sorts ascending and shows SWT.UP, and a second click reverses to SWT.DOWN. Clicking another
 * column makes it the sort column, ascending again.
 */
package com.pelladex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.Test;

/** Richiede un display (Xvfb) */
class ViewSortProviderTest {

	@Test
	@SuppressWarnings("unchecked")
	void clickSortsSecondClickReverses() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TableViewer viewer = new TableViewer(shell);
			TableColumn[] columns = new TableColumn[2];
			for (int i = 0; i < 2; i++) {
				TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
				final int index = i;
				c.setLabelProvider(new org.eclipse.jface.viewers.ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						// Each row is a String[] and each column shows the element at its own
						// captured index.
						return ((String[]) element)[index];
					}
				});
				columns[i] = c.getColumn();
			}
			Comparator<String[]> byFirst = Comparator.comparing(r -> r[0]);
			Comparator<String[]> bySecond = Comparator.comparing(r -> r[1]);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			// The comparator array runs parallel to the columns: comparator i sorts by column i.
			viewer.setComparator(new ViewSortProvider(viewer, columns, new Comparator[] { byFirst, bySecond }));
			viewer.setInput(new String[][] { { "b", "2" }, { "a", "3" }, { "c", "1" } });
			Table table = viewer.getTable();
			// Before any click the rows keep their input order.
			assertEquals("bac", firstColumn(table));
			// Sending a Selection event to a column stands for a click on its header.
			columns[0].notifyListeners(SWT.Selection, new Event());
			assertEquals("abc", firstColumn(table));
			assertEquals(SWT.UP, table.getSortDirection());
			columns[0].notifyListeners(SWT.Selection, new Event());
			assertEquals("cba", firstColumn(table));
			assertEquals(SWT.DOWN, table.getSortDirection());
			columns[1].notifyListeners(SWT.Selection, new Event());
			// Sorting by the second column, ascending 1, 2, 3, gives rows c, b, a, so the first
			// column reads "cba" again.
			assertEquals("cba", firstColumn(table));
			assertEquals(columns[1], table.getSortColumn());
			assertEquals(SWT.UP, table.getSortDirection());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Joins the column-0 texts in display order.
	 */
	private static String firstColumn(Table table) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getItemCount(); i++)
			sb.append(table.getItem(i).getText(0));
		return sb.toString();
	}
}
