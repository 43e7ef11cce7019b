package com.pelladex.common;

import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Ordinamento di una tabella per colonna: un clic sull'intestazione ordina per quella colonna, un secondo clic
 * inverte il verso. columns[i] è ordinata con comparators[i]; senza colonna scelta resta l'ordine del modello.
 */
public class ViewSortProvider extends ViewerComparator {

	private final TableViewer viewer;
	private final TableColumn[] columns;
	private final Comparator<Object>[] comparators;
	private int sortIndex = -1;
	private int direction = SWT.UP;

	public ViewSortProvider(TableViewer viewer, TableColumn[] columns, Comparator<Object>[] comparators) {
		this.viewer = viewer;
		this.columns = columns;
		this.comparators = comparators;
		for (int i = 0; i < columns.length; i++) {
			final int index = i;
			columns[i].addListener(SWT.Selection, e -> columnSelected(index));
		}
	}

	private void columnSelected(int index) {
		if (comparators == null || index >= comparators.length || comparators[index] == null)
			return;
		direction = index == sortIndex && direction == SWT.UP ? SWT.DOWN : SWT.UP;
		sortIndex = index;
		viewer.getTable().setSortColumn(columns[index]);
		viewer.getTable().setSortDirection(direction);
		viewer.refresh();
	}

	@Override
	public int compare(Viewer v, Object e1, Object e2) {
		if (sortIndex < 0)
			return 0;
		int r = comparators[sortIndex].compare(e1, e2);
		return direction == SWT.DOWN ? -r : r;
	}
}
