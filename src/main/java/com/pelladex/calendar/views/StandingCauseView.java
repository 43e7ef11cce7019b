/*
 * Shows StandingCause records from the injected factory in a two-column table of code and
 * description, with a search row above that narrows the rows as the user types. createPartControl
 * builds the search fields, then the table with its providers, then the listeners, drag source and
 * context menu. The later steps read the viewer and the text fields, so they depend on this order.
 * Filtering, sorting, editing and dragging all work on the same StandingCause objects the content
 * provider loads.
 */
package com.pelladex.calendar.views;

import com.pelladex.common.StringMatcher;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.managers.StandingCauseFactory;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class StandingCauseView extends APart {
	@Inject
	private ESelectionService selService;
	@Inject
	EMenuService menuService;
	public static final String ID = "com.pelladex.calendar.part.standingcause";

	/**
	 * A filter on one field of StandingCause that attaches itself to the viewer only while it has
	 * a pattern. Two instances can be attached at once, and a row is shown only if it passes both.
	 */
	static class ViewFilterProvider extends ViewerFilter {
		private StringMatcher matcher = null;
		private CompareField field = null;
		private String pattern = null;
		private StructuredViewer viewer = null;

		enum CompareField {
			CODE, DESCRIPTION
		}

		;
		ViewFilterProvider(StructuredViewer viewer, CompareField field) {
			this.field = field;
			this.viewer = viewer;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {

			// With no matcher, and for any unexpected field, the row is kept.
			if (matcher != null) {
				switch (field) {
				case CODE:
					return matcher.match(((StandingCause) element).getCode());
				case DESCRIPTION:
					return matcher.match(((StandingCause) element).getDescription());
				default:
					break;
				}
			}
			return true;
		}

		public void setPattern(String newPattern) {
			// Whether this filter is currently attached; it must be read before matcher is
			// replaced below.
			boolean filtering = matcher != null;
			// Null or whitespace-only text such as "  " clears the matcher and detaches the
			// filter, but only if it was attached.
			if (newPattern == null || newPattern.trim().isEmpty()) {
				this.pattern = null;
				matcher = null;
				if (filtering)
					viewer.removeFilter(this);
			} else {
				this.pattern = newPattern;
				matcher = new StringMatcher(newPattern, true, false);
				// An attached filter only needs a refresh to re-run select with the new matcher;
				// otherwise addFilter attaches it, and the viewer then filters.
				if (filtering)
					viewer.refresh();
				else
					viewer.addFilter(this);
			}
		}

		public String getPattern() {
			return pattern;
		}
	}

	private TableViewer viewer = null;
	private Control dftControl = null;
	private Text sCode = null;
	private Text sDescription = null;

	@Inject
	StandingCauseFactory factory;

	/*
	 * The content provider class is responsible for providing objects to the view.
	 */
	class ViewContentProvider implements IStructuredContentProvider, PropertyChangeListener {
		@Override
		public Object[] getElements(Object filter) {
			try {
				// Each call sets the factory's default data filter to null and then loads with
				// whatever the factory reports as its default filter. The returned collection is
				// copied to an array for the viewer.
				factory.setDefaultDataFilter(null);
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			} catch (Exception e) {
				// On failure the error is shown in a dialog and null is returned instead of rows.
				FocusMessageDialog.openError(viewer.getControl().getShell(), "Errore!", e.toString());
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Refreshing reloads every row through getElements, so the table reflects the
			// factory's current data.
			viewer.refresh();
		}
	}

	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Index 0 is the code and 1 the description, in the same order as the titles in
		 * createColumns. Any other object or index falls back to LabelProvider.getText, which is
		 * the element's toString.
		 */
		public String getColumnText(Object obj, int index) {
			if (obj instanceof StandingCause) {
				StandingCause sc = (StandingCause) obj;

				switch (index) {
				case 0:
					return sc.getCode();
				case 1:
					return sc.getDescription();
				default:
					break;
				}
			}
			return getText(obj);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// LabelProvider.getImage returns null, so no column shows an image.
			return getImage(element);
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		// loadTop creates sCode and sDescription, and loadBody creates viewer, before loadEvents
		// and loadMenu use them. An exception skips the remaining steps and is reported in a
		// dialog.
		try {
			parent.setLayout(new GridLayout(1, false));
			loadTop(parent);
			loadBody(parent);
			loadEvents(parent);
			loadMenu(parent);
		} catch (Exception e) {
			FocusMessageDialog.openError(parent.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	private void loadMenu(Composite parent) {
		menuService.registerContextMenu(viewer.getControl(), "com.pelladex.calendar.popupmenu.standingcause");
	}

	private void loadEvents(Composite parent) {
		hookDND();
		// Each search field drives its own filter, so a code pattern and a description pattern
		// combine as an AND.
		ViewFilterProvider codeFilter = new ViewFilterProvider(viewer, ViewFilterProvider.CompareField.CODE);
		ViewFilterProvider descrFilter = new ViewFilterProvider(viewer, ViewFilterProvider.CompareField.DESCRIPTION);

		sCode.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Typed or pasted text is upper-cased before it reaches the field, so "ab" arrives
				// as "AB".
				e.text = e.text.toUpperCase();
			}
		});
		sCode.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A modify event fires on every change, so filtering follows each keystroke;
				// emptying the field removes the filter.
				codeFilter.setPattern(sCode.getText());
			}
		});
		sDescription.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				e.text = e.text.toUpperCase();
			}
		});
		sDescription.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				descrFilter.setPattern(sDescription.getText());
			}
		});
	}

	private void hookDND() {
		// The table is a copy-only drag source that carries plain text.
		int operations = DND.DROP_COPY;
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		DragSourceListener listener = new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				IStructuredSelection selection = viewer.getStructuredSelection();
				// Only the first selected row is sent, even with several rows selected. The text
				// is the runtime class name, a colon and the primary key, e.g.
				// "com.pelladex.dbmodel.tables.StandingCause:" followed by the key.
				if (TextTransfer.getInstance().isSupportedType(event.dataType) && !selection.isEmpty()) {
					StandingCause sc = (StandingCause) (selection.getFirstElement());
					event.data = sc.getClass().getName() + ":" + sc.getPrimaryKey();
					return;
				}
			}

		};
		viewer.addDragSupport(operations, transferTypes, listener);
	}

	private void loadBody(Composite parent) {
		// MULTI allows several rows to be selected at once; FULL_SELECTION highlights the whole
		// row.
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
		viewer = new TableViewer(parent, style);
		createColumns(viewer);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());
		registerSelectionService(viewer, selService);
		// The input object itself is never read, since getElements ignores its argument; setting
		// it makes JFace run the first getElements load.
		viewer.setInput(this);

	}

	private void createColumns(TableViewer vw) {
		// titles, bounds, style and the comparators are parallel arrays indexed by column. A new
		// column needs an entry in each, plus a case in the label provider and in the editor's
		// getValue.
		String[] titles = { "Caus", "Descrizione" };
		int[] bounds = { 50, 200 };
		int[] style = { SWT.NONE, SWT.NONE };
		Comparator[] comparator = buildComparator();
		TableColumn[] columns = new TableColumn[titles.length];

		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn column = new TableViewerColumn(viewer, style[i]);
			column.getColumn().setText(titles[i]);
			column.getColumn().setWidth(bounds[i]);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);
			column.setEditingSupport(buildEditor(i));
			columns[i] = column.getColumn();
		}

		Table table = vw.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// columns and comparator are passed in the same order, so the code comparator goes with
		// the first column and the description comparator with the second.
		vw.setComparator(new ViewSortProvider(vw, columns, comparator));
	}

	private EditingSupport buildEditor(int index) {
		return new EditingSupport(viewer) {
			// One TextCellEditor is built per column and reused for every row of that column.
			private final CellEditor cellEditor = new TextCellEditor(viewer.getTable());

			@Override
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				// A non-StandingCause element or an unknown index yields an empty string for the
				// editor.
				if (element instanceof StandingCause) {
					StandingCause sc = (StandingCause) element;
					switch (index) {
					case 0:
						return sc.getCode();
					case 1:
						return sc.getDescription();
					default:
						break;
					}
				}
				return "";
			}

			@Override
			protected void setValue(Object element, Object value) {
			}
		};
	}

	/**
	 * Both comparators use String.compareTo, so sorting is case-sensitive by character code; for
	 * example "B" sorts before "a".
	 */
	private Comparator<Object>[] buildComparator() {
		Comparator<StandingCause> c1 = new Comparator<StandingCause>() {

			@Override
			public int compare(StandingCause o1, StandingCause o2) {
				return o1.getCode().compareTo(o2.getCode());
			}

		};
		Comparator<StandingCause> c2 = new Comparator<StandingCause>() {

			@Override
			public int compare(StandingCause o1, StandingCause o2) {
				return o1.getDescription().compareTo(o2.getDescription());
			}

		};
		return new Comparator[] { c1, c2 };
	}

	private void loadTop(Composite parent) throws Exception {
		Composite c = new Composite(parent, SWT.NONE);
		// Four grid columns hold label, field, label, field on a single row. The row fills the
		// width but not the height, which leaves the remaining space to the table.
		c.setLayout(new GridLayout(4, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		Label l;
		l = new Label(c, SWT.NONE);
		l.setText("Codice");
		sCode = new Text(c, SWT.BORDER);
		sCode.setToolTipText("Inserire il codice da ricercare (o parte di esso)");
		l = new Label(c, SWT.NONE);
		l.setText("Descrizione");
		sDescription = new Text(c, SWT.BORDER);
		sDescription.setToolTipText("Inserire la descrizione da ricercare (o parte di essa)");
		// setFocus sends focus here, so loadTop must have run before the part gets focus.
		dftControl = sCode;

	}

	/**
	 * Passing the focus request to the code search field.
	 */
	@Focus
	public void setFocus() {
		dftControl.setFocus();
	}

}
