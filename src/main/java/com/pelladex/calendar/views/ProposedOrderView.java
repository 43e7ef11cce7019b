/*
 * Shows proposed orders in a sortable, multi-select table with a filter bar above it. The part is
 * built in one pass at injection time: the filter bar first, then the table, then the listeners
 * and the context menu, which all need the viewer to exist. Pressing the search button packs the
 * dates, code, description and chosen pattern into a ProposedOrderFilter and sets it as the viewer
 * input. The content provider hands that filter to the injected proposed-order factory and shows
 * what it returns. Commit events from the order and proposed-order factories refresh the table,
 * and the listeners are removed again on disposal.
 */
package com.pelladex.calendar.views;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.filters.ProposedOrderFilter;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Acts as its own PropertyChangeListener, so hookModel and close can add and remove this same
 * instance on the two factories' event support.
 */
public class ProposedOrderView extends APart implements PropertyChangeListener {
	@Inject
	private ESelectionService selService;
	@Inject
	private ECommandService commandService;
	@Inject
	private EHandlerService handlerService;
	@Inject
	EMenuService menuService;

	public static final String ID = "com.pelladex.calendar.view.proposedorder";

	/**
	 * Created in loadBody; the drag, double-click, menu, refresh and search code all reach the
	 * table through this field, so they work only after loadBody has run.
	 */
	private TableViewer viewer = null;

	/**
	 * Control that takes keyboard focus when the part is activated; loadTop sets it to the
	 * start-date picker.
	 */
	private Control dftControl = null;
	
	/**
	 * Supplies the table rows and holds the current filter as its default data filter; its
	 * "commit" events also trigger a refresh.
	 */
	@Inject
	ProposedOrderFactory factory;

	/**
	 * Used here only as a source of "commit" events that refresh the table.
	 */
	@Inject
	OrderFactory orderFactory;

	/**
	 * Supplies the initial from and to dates shown in the filter bar.
	 */
	@Inject
	TaskFactory taskFactory;	
	
	/**
	 * Supplies the pattern list for the filter combo.
	 */
	@Inject
	ArticleFactory articleFactory;

	/**
	 * Turns a ProposedOrder into the text of each of the fifteen columns; the case index matches
	 * the position of the title in createColumns, and the same mapping is repeated in buildEditor.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			// Anything that is not a ProposedOrder, and any index outside 0 to 14, falls through
			// to the plain getText of the superclass.
			if (obj instanceof ProposedOrder) {
				ProposedOrder o = (ProposedOrder) obj;
				switch (index) {

				case 0:
					return o.getProduct().getCode();
				case 1:
					return o.getProduct().getDescription();
				case 2:
					// A missing external order reference shows as an empty cell rather than
					// "null".
					return o.getExternalOrderNo() != null ? o.getExternalOrderNo() : "";
				// Columns 3 to 7 read the product's stock record; when there is no stock record,
				// or the single field is null, the cell is empty. Quantities go through
				// QTY_FORMATTER and dates through DATE_FORMATTER.
				case 3: {
					ArticleStock stock = null;
					if ((stock = o.getProduct().getStock()) == null)
						return "";
					return stock.getStock() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getStock());
				}
				case 4: {
					ArticleStock stock = null;
					if ((stock = o.getProduct().getStock()) == null)
						return "";
					return stock.getPesBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(stock.getPesBreakDate());
				}
				case 5: {
					ArticleStock stock = null;
					if ((stock = o.getProduct().getStock()) == null)
						return "";
					return stock.getPesBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getPesBreakQty());
				}
				case 6: {
					ArticleStock stock = null;
					if ((stock = o.getProduct().getStock()) == null)
						return "";
					return stock.getOptBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(stock.getOptBreakDate());
				}
				case 7: {
					ArticleStock stock = null;
					if ((stock = o.getProduct().getStock()) == null)
						return "";
					return stock.getOptBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getOptBreakQty());
				}
				// Shows the pattern code, or empty when the product has no pattern.
				case 8:
					return o.getProduct().getPattern() != null ? o.getProduct().getPattern().getCode() : "";
				case 9:
					return AppDefaults.QTY_FORMATTER.format(o.getQuantity());
				case 10:
					return AppDefaults.DATE_FORMATTER.format(o.getDueDate());
				case 11:
					return o.getAnnotation() != null ? o.getAnnotation() : "";
				case 12:
					return getFirstTool(o);
				// Columns 13 and 14 show the description of the code of the first and second WIP
				// in the product's bill of material. Each needs the bill, its WIP array and enough
				// entries, e.g. a bill with one WIP fills column 13 and leaves 14 empty.
				case 13:
					return o.getProduct().getBillOfMaterial() != null
							&& o.getProduct().getBillOfMaterial().getWips() != null
							&& o.getProduct().getBillOfMaterial().getWips().length > 0
									? o.getProduct().getBillOfMaterial().getWips()[0].getCode().getDescription()
									: "";

				case 14:
					return o.getProduct().getBillOfMaterial() != null
							&& o.getProduct().getBillOfMaterial().getWips() != null
							&& o.getProduct().getBillOfMaterial().getWips().length > 1
									? o.getProduct().getBillOfMaterial().getWips()[1].getCode().getDescription()
									: "";

				}

			}
			return getText(obj);
		}

		/**
		 * Delegates to LabelProvider.getImage, which this class does not override, so the columns
		 * carry no icon.
		 */
		public Image getColumnImage(Object element, int columnIndex) {

			return getImage(element);
		}

	}
	
	/**
	 * Returns the tool description of the first phase of the product's pattern when that pattern
	 * has at least one phase. Otherwise it returns the tool description of the first phase of the
	 * product's processing cycle. Column 12, its cell editor and its comparator all use it.
	 */
	private String getFirstTool(ProposedOrder o) {
		try {
			if (o.getProduct() != null && o.getProduct().getPattern() != null
					&& o.getProduct().getPattern().getPhases().size() > 0)
				return o.getProduct().getPattern().getPhases().get(0).getTool().getDescription();
			else
				return o.getProduct().getProcessingCycle().getPhases().get(0).getTool().getDescription();
		}catch (Exception e) {
			return "";
		}
	}

	/**
	 * Gets rows from the proposed-order factory, using the viewer input as the query filter.
	 */
	class ViewContentProvider implements IStructuredContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Called on setInput and on every refresh; the argument is the current viewer input, which
		 * is null at startup and a ProposedOrderFilter after a search.
		 */
		@Override
		public Object[] getElements(Object filter) {
			try {
				ProposedOrderFilter proposedFilter = null;
				// Any other input type is treated as no filter; the filter, or null, is first
				// stored as the factory's default and then read back through getDefaultDataFilter
				// for the query.
				if (filter != null && filter instanceof ProposedOrderFilter)
					proposedFilter = (ProposedOrderFilter) filter;
				factory.setDefaultDataFilter(proposedFilter);
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			} catch (Exception e) {
				// Errors from the query are shown in a dialog on the viewer's shell and printed,
				// and the method returns null instead of rows.
				FocusMessageDialog.openError(viewer.getControl().getShell(),"Errore!",e.toString());
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void dispose() {
		}

	}

	/**
	 * Builds the part once when the workbench injects it. The steps run in this order because
	 * loadEvents and loadMenu use the viewer that loadBody creates, and the one-column grid stacks
	 * the filter bar above the table. Any exception skips the remaining steps and is reported in
	 * an error dialog.
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		try {
			parent.setLayout(new GridLayout(1, false));
			loadTop(parent);
			loadBody(parent);
			loadEvents(parent);
			loadMenu(parent);
		} catch (Exception e) {
			FocusMessageDialog.openError(parent.getShell(),"Errore!",e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers the table as host of the popup menu with this id, so menu contributions for that
	 * id appear on the rows.
	 */
	private void loadMenu(Composite parent) {
		menuService.registerContextMenu(
				viewer.getControl(),
				"com.pelladex.calendar.popupmenu.proposedorder");

	}

	/**
	 * Wires double-click, drag and model events; hookModel can throw VelaException, which reaches
	 * the handler in createPartControl.
	 */
	private void loadEvents(Composite parent) throws VelaException {
		hookDoubleClickCommand();
		hookDND();
		hookModel();
	}

	/**
	 * Lets rows be dragged out as text with copy semantics only.
	 */
	private void hookDND() {
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_COPY;
		DragSourceListener listener = new DragSourceAdapter() {

			// Fills the drag payload only when the requested type is plain text and a row is
			// selected. With several rows selected, only the first is sent, as its runtime class
			// name, a colon and its primary key.
			public void dragSetData(DragSourceEvent event) {
				IStructuredSelection selection = viewer
						.getStructuredSelection();
				if (TextTransfer.getInstance().isSupportedType(event.dataType)
						&& !selection.isEmpty()) {
					ProposedOrder proposedOrder = (ProposedOrder) selection.getFirstElement();
					event.data = proposedOrder.getClass().getName() + ":"
							+ proposedOrder.getPrimaryKey();
				}
			}

		};
		viewer.addDragSupport(operations, transferTypes, listener);
	}

	/**
	 * Subscribes this part to "commit" events on both the order and proposed-order factories;
	 * close removes the same two subscriptions.
	 */
	private void hookModel() throws VelaException {
		orderFactory.getEvtSupport().addPropertyChangeListener(
				"commit",
				this);
		factory.getEvtSupport().addPropertyChangeListener("commit",
				this);
	}

	/**
	 * A commit from either factory reloads the rows by calling the content provider again with the
	 * current viewer input.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		viewer.refresh();
	}

	/**
	 * Runs when the part is disposed; it removes both listeners added in hookModel, so the
	 * factories stop calling refresh on a disposed viewer.
	 */
	@PreDestroy
	void close() throws VelaException {
		orderFactory.getEvtSupport().removePropertyChangeListener(
				"commit", this);
		factory.getEvtSupport().removePropertyChangeListener(
				"commit", this);
	}


	/**
	 * Hooks a command to the viewer's double click action.
	 */
	private void hookDoubleClickCommand() {
		// A double-click on any row runs the command with the editorder id and no parameters; the
		// clicked row is not passed to it.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {

				ParameterizedCommand command = commandService
						.createCommand("com.pelladex.calendar.command.editorder", null);
				handlerService.executeHandler(command);
			}
		});
	}

	/**
	 * Creates the table with full-row and multiple selection and both scroll bars, stretched to
	 * fill the space under the filter bar.
	 */
	private void loadBody(Composite parent) {
		final int style = SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
		viewer = new TableViewer(parent, style);
		createColumns(viewer);

		viewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());
		registerSelectionService(viewer, selService);
		// A null input triggers a first load with no filter, because getElements stores null as
		// the factory filter before any search is made.
		viewer.setInput(null);

	}

	/**
	 * Builds the fifteen columns from three parallel arrays of titles, widths and alignments. The
	 * arrays keep the same length and order as the label provider cases and the comparator array.
	 */
	private void createColumns(TableViewer vw) {

		String[] titles = { "Prodotto", "Descrizione", "Rif.ordine","Giacenza" ,"Primo Neg.Pess.", "Quantità","Primo Neg.Ott.", "Quantità", "For", "Quantità", "Data Scadenza", "Annotazioni", "Primo reparto", "Semilavorato 1", "Semilavorato 2" };
		int[] bounds = { 100, 350, 150, 150, 150, 150, 150, 150, 60, 200, 200, 300, 300, 300, 300 };
		int[] style = { SWT.NONE, SWT.NONE, SWT.NONE, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT, SWT.NONE, SWT.NONE, SWT.NONE, SWT.NONE, SWT.NONE, SWT.NONE };
		TableColumn[] columns = new TableColumn[titles.length];
		
		// One comparator per column, in the same order as the titles, handed to ViewSortProvider
		// together with the columns.
		Comparator<Object>[] comparator = buildComparator();


		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn column = new TableViewerColumn(viewer, style[i]);
			column.getColumn().setText(titles[i]);
			column.getColumn().setWidth(bounds[i]);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);
			// Each column gets its own editing support built for index i, so its cell editor shows
			// the text of that same column.
			column.setEditingSupport(buildEditor(i));
			
			columns[i] = column.getColumn();
		}

		// The sorter receives the finished column array, so it is set only after the loop has
		// filled every entry.
		Table table = vw.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		vw.setComparator(new ViewSortProvider(vw, columns, comparator));

	}

	/**
	 * Makes every cell editable with a text editor for the given column index; getValue repeats
	 * the label provider's mapping, so the editor opens with the text the cell shows.
	 */
	private EditingSupport buildEditor(final int index) {
		return new EditingSupport(viewer) {
			// A single TextCellEditor per column is created up front and returned for every row of
			// that column.
			private final CellEditor cellEditor = new TextCellEditor(viewer.getTable());
			
			@Override
			protected void setValue(Object element, Object value) {
			}
			@Override
			protected Object getValue(Object element) {
				// Unlike the label provider, an unknown element or index yields an empty string
				// here instead of the superclass text.
				if (element instanceof ProposedOrder) {
					ProposedOrder o = (ProposedOrder) element;
					switch (index) {

					case 0:
						return o.getProduct().getCode();
					case 1:
						return o.getProduct().getDescription();
					case 2:
						return o.getExternalOrderNo() != null ? o.getExternalOrderNo() : "";
					case 3: {
						ArticleStock stock = null;
						if ((stock = o.getProduct().getStock()) == null)
							return "";
						return stock.getStock() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getStock());
					}
					case 4: {
						ArticleStock stock = null;
						if ((stock = o.getProduct().getStock()) == null)
							return "";
						return stock.getPesBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(stock.getPesBreakDate());
					}
					case 5: {
						ArticleStock stock = null;
						if ((stock = o.getProduct().getStock()) == null)
							return "";
						return stock.getPesBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getPesBreakQty());
					}
					case 6: {
						ArticleStock stock = null;
						if ((stock = o.getProduct().getStock()) == null)
							return "";
						return stock.getOptBreakDate() == null ? "" : AppDefaults.DATE_FORMATTER.format(stock.getOptBreakDate());
					}
					case 7: {
						ArticleStock stock = null;
						if ((stock = o.getProduct().getStock()) == null)
							return "";
						return stock.getOptBreakQty() == null ? "" : AppDefaults.QTY_FORMATTER.format(stock.getOptBreakQty());
					}
					case 8:
						return o.getProduct().getPattern() != null ? o.getProduct().getPattern().getCode() : "";
					case 9:
						return AppDefaults.QTY_FORMATTER.format(o.getQuantity());
					case 10:
						return AppDefaults.DATE_FORMATTER.format(o.getDueDate());
					case 11:
						return o.getAnnotation() != null ? o.getAnnotation() : "";
					case 12:
						return getFirstTool(o);
					case 13:
						return o.getProduct().getBillOfMaterial() != null
								&& o.getProduct().getBillOfMaterial().getWips() != null
								&& o.getProduct().getBillOfMaterial().getWips().length > 0
										? o.getProduct().getBillOfMaterial().getWips()[0].getCode().getDescription()
										: "";

					case 14:
						return o.getProduct().getBillOfMaterial() != null
								&& o.getProduct().getBillOfMaterial().getWips() != null
								&& o.getProduct().getBillOfMaterial().getWips().length > 1
										? o.getProduct().getBillOfMaterial().getWips()[1].getCode().getDescription()
										: "";

					}
				}
				return "";
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		};
	}
	
	/**
	 * Builds the fifteen sort orders, one per column, in column order. Comparators on optional
	 * values put nulls first: two nulls are equal, a null left value returns -1 and a null right
	 * value returns 1. For example, a row without stock sorts before one with stock 0 in ascending
	 * order.
	 */
	private Comparator<Object>[] buildComparator() {
		Comparator<ProposedOrder> byCode = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				return o1.getProduct().getCode().compareTo(o2.getProduct().getCode());
			}
		};

		Comparator<ProposedOrder> byDescription = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				return o1.getProduct().getDescription().compareTo(o2.getProduct().getDescription());
			}
		};

		// Order references are compared as strings, so "10" sorts before "9".
		Comparator<ProposedOrder> byExternalOrderNo = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				if (o1.getExternalOrderNo() == null && o2.getExternalOrderNo() == null)
					return 0;
				if (o1.getExternalOrderNo() == null)
					return -1;
				if (o2.getExternalOrderNo() == null)
					return 1;
				return o1.getExternalOrderNo().compareTo(o2.getExternalOrderNo());
			}
		};

		// Reads the quantity from the product's stock record; a missing record is treated the same
		// as a missing value.
		Comparator<ProposedOrder> byStock = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				BigDecimal s1 = o1.getProduct().getStock() == null ? null : o1.getProduct().getStock().getStock();
				BigDecimal s2 = o2.getProduct().getStock() == null ? null : o2.getProduct().getStock().getStock();
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return 1; 
				return s1.compareTo(s2);
			}
		};

		Comparator<ProposedOrder> byPesBreakDate = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				LocalDate s1 = o1.getProduct().getStock() == null ? null : o1.getProduct().getStock().getPesBreakDate();
				LocalDate s2 = o2.getProduct().getStock() == null ? null : o2.getProduct().getStock().getPesBreakDate();
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return 1; 
				return s1.compareTo(s2);
			}
		};

		Comparator<ProposedOrder> byPesBreakQty = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				BigDecimal s1 = o1.getProduct().getStock() == null ? null : o1.getProduct().getStock().getPesBreakQty();
				BigDecimal s2 = o2.getProduct().getStock() == null ? null : o2.getProduct().getStock().getPesBreakQty();
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return 1; 
				return s1.compareTo(s2);
			}
		};

		Comparator<ProposedOrder> byOptBreakDate = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				LocalDate s1 = o1.getProduct().getStock() == null ? null : o1.getProduct().getStock().getOptBreakDate();
				LocalDate s2 = o2.getProduct().getStock() == null ? null : o2.getProduct().getStock().getOptBreakDate();
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return 1; 
				return s1.compareTo(s2);
			}
		};

		Comparator<ProposedOrder> byOptBreakQty = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				BigDecimal s1 = o1.getProduct().getStock() == null ? null : o1.getProduct().getStock().getOptBreakQty();
				BigDecimal s2 = o2.getProduct().getStock() == null ? null : o2.getProduct().getStock().getOptBreakQty();
				if (s1 == null && s2 == null) return 0;
				if (s1 == null) return -1;
				if (s2 == null) return 1; 
				return s1.compareTo(s2);
			}
		};

		// Rows without a pattern come first; the others are compared by pattern code as text.
		Comparator<ProposedOrder> byPattern = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				if (o1.getProduct().getPattern() == null && o2.getProduct().getPattern() == null)
					return 0;
				if (o1.getProduct().getPattern() == null)
					return -1;
				if (o2.getProduct().getPattern() == null)
					return 1;
				return o1.getProduct().getPattern().getCode().compareTo(o2.getProduct().getPattern().getCode());
			}
		};

		Comparator<ProposedOrder> byQuantity = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				return o1.getQuantity().compareTo(o2.getQuantity());
			}
		};

		Comparator<ProposedOrder> byDueDate = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				return o1.getDueDate().compareTo(o2.getDueDate());
			}
		};

		Comparator<ProposedOrder> byAnnotation = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				if (o1.getAnnotation() == null && o2.getAnnotation() == null)
					return 0;
				if (o1.getAnnotation() == null)
					return -1;
				if (o2.getAnnotation() == null)
					return 1;
				return o1.getAnnotation().compareTo(o2.getAnnotation());
			}
		};
		// Sorts on the same text that column 12 shows, so rows whose tool lookup failed, giving an
		// empty string, come first.
		Comparator<ProposedOrder> byFirstTool = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				return getFirstTool(o1).compareTo(getFirstTool(o2));
			}
		};

		// Rows whose product has no bill, no WIP array or an empty one sort first; the others are
		// compared by the description of the first WIP's code.
		Comparator<ProposedOrder> byFirstWip = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				if ((o1.getProduct().getBillOfMaterial() == null
						|| o1.getProduct().getBillOfMaterial().getWips() == null
						|| o1.getProduct().getBillOfMaterial().getWips().length == 0)
						&& (o2.getProduct().getBillOfMaterial() == null
								|| o2.getProduct().getBillOfMaterial().getWips() == null
								|| o2.getProduct().getBillOfMaterial().getWips().length == 0))
					return 0;
				if (o1.getProduct().getBillOfMaterial() == null
						|| o1.getProduct().getBillOfMaterial().getWips() == null
						|| o1.getProduct().getBillOfMaterial().getWips().length == 0)
					return -1;
				if (o2.getProduct().getBillOfMaterial() == null
						|| o2.getProduct().getBillOfMaterial().getWips() == null
						|| o2.getProduct().getBillOfMaterial().getWips().length == 0)
					return 1;
				return o1.getProduct().getBillOfMaterial().getWips()[0].getCode().getDescription()
						.compareTo(
								o2.getProduct().getBillOfMaterial().getWips()[0].getCode().getDescription());
			}
		};
		// Same rule for the second WIP, where a bill with fewer than two WIPs counts as missing,
		// e.g. a one-WIP row sorts before a two-WIP row.
		Comparator<ProposedOrder> bySecondWip = new Comparator<ProposedOrder>() {
			@Override
			public int compare(ProposedOrder o1, ProposedOrder o2) {
				if ((o1.getProduct().getBillOfMaterial() == null
						|| o1.getProduct().getBillOfMaterial().getWips() == null
						|| o1.getProduct().getBillOfMaterial().getWips().length < 2)
						&& (o2.getProduct().getBillOfMaterial() == null
								|| o2.getProduct().getBillOfMaterial().getWips() == null
								|| o2.getProduct().getBillOfMaterial().getWips().length < 2))
					return 0;
				if (o1.getProduct().getBillOfMaterial() == null
						|| o1.getProduct().getBillOfMaterial().getWips() == null
						|| o1.getProduct().getBillOfMaterial().getWips().length < 2)
					return -1;
				if (o2.getProduct().getBillOfMaterial() == null
						|| o2.getProduct().getBillOfMaterial().getWips() == null
						|| o2.getProduct().getBillOfMaterial().getWips().length < 2)
					return 1;
				return o1.getProduct().getBillOfMaterial().getWips()[1].getCode().getDescription()
						.compareTo(
								o2.getProduct().getBillOfMaterial().getWips()[1].getCode().getDescription());
			}
		};

		// Kept in the same order as the titles in createColumns, so entry i belongs to column i.
		return new Comparator[] { byCode, byDescription, byExternalOrderNo, byStock, byPesBreakDate, byPesBreakQty, byOptBreakDate, byOptBreakQty, byPattern, byQuantity, byDueDate, byAnnotation, byFirstTool, byFirstWip, bySecondWip };
	}

	
	/**
	 * Builds the one-row filter bar: eleven grid columns hold five label and input pairs plus the
	 * search button, in that order.
	 */
	private void loadTop(Composite parent) throws Exception {
		Composite topBar = new Composite(parent, SWT.NONE);
		topBar.setLayout(new GridLayout(11, false));
		topBar.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// The default range comes from the task factory's base and due dates; only their date part
		// is shown.
		LocalDateTime baseDate = taskFactory.getBaseDate();
		LocalDateTime dueDate = taskFactory.getDueDate();
		
		Label label = new Label(topBar, SWT.NONE);
		label.setText("Da data scadenza");
		
		DateTime startDate = new DateTime(topBar, SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM | SWT.BORDER);
		startDate.setYear(baseDate.getYear());
		// SWT DateTime months run from 0 to 11 while LocalDateTime months run from 1 to 12, hence
		// the minus one, e.g. March gives 3 and is set as 2.
		startDate.setMonth(baseDate.getMonthValue()-1);
		startDate.setDay(baseDate.getDayOfMonth());
		
		label = new Label(topBar, SWT.NONE);
		label.setText("A data scadenza");

		DateTime toDate = new DateTime(topBar, SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM | SWT.BORDER);
		toDate.setYear(dueDate.getYear());
		toDate.setMonth(dueDate.getMonthValue()-1);
		toDate.setDay(dueDate.getDayOfMonth());
		
		label = new Label(topBar, SWT.NONE);
		label.setText("Codice");

		final Text sCode = new Text(topBar, SWT.BORDER);
		sCode.setToolTipText("Inserire il codice articolo da ricercare (o parte di esso)");
		// Code input is limited to 15 characters and kept as typed; description input is limited
		// to 35 characters.
		sCode.setTextLimit(15);

		label = new Label(topBar, SWT.NONE);
		label.setText("Descrizione");

		final Text sDescription = new Text(topBar, SWT.BORDER);
		sDescription.setToolTipText("Inserire la descrizione articolo da ricercare (o parte di essa)");
		sDescription.setTextLimit(35);
		// Each typed or pasted fragment is turned to upper case before it enters the field, so the
		// description filter is sent in upper case.
		sDescription.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				e.text = e.text.toUpperCase();
			}
		});

		label = new Label(topBar, SWT.NONE);
		label.setText("For");
		
		final Combo cPatterns = new Combo(topBar, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// Entry 0 is "TUTTI", selected by default, which maps to a null pattern in the filter.
		loadComboPatterns(cPatterns);
		cPatterns.select(0);

		Button bFind = new Button(topBar, SWT.PUSH);
		// The resource manager is owned by the top bar, so the icon image is released when the bar
		// is disposed.
		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), topBar);
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		// The icon path is resolved inside the OSGi bundle that holds this class.
		URL url = FileLocator.find(bundle, new Path("icons/find.png"), null);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		bFind.setImage(resourceManager.create(imageDescriptor));
		bFind.setToolTipText("Ricerca i dati");

		SelectionAdapter handler = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				operate(e);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				operate(e);
			}

			// On each search, builds a fresh filter from the current state of all five inputs and
			// sets it as viewer input, which makes the content provider query the factory with it.
			private void operate(SelectionEvent e) {
				ProposedOrderFilter proposedFilter = new ProposedOrderFilter();
				proposedFilter.setFromDate(getDate(startDate));
				proposedFilter.setToDate(getDate(toDate));
				proposedFilter.setArticleCode(sCode.getText());
				proposedFilter.setArticleDescription(sDescription.getText());
				// The pattern is read from the combo data under the selected index as a string
				// key, as stored by loadComboPatterns; index 0 yields null.
				proposedFilter.setArticlePattern((ArticlePatternNG) cPatterns.getData(Integer.toString(cPatterns.getSelectionIndex())));

				viewer.setInput(proposedFilter);
			}

			private LocalDate getDate(DateTime date) {
				// Adds one back to the zero-based SWT month, e.g. a picker showing March returns
				// month 2, which becomes LocalDate month 3.
				return LocalDate.of(date.getYear(), date.getMonth()+1, date.getDay());
			}
		};
		
		// Only the button triggers a search; the text fields and pickers have no listener of their
		// own.
		bFind.addSelectionListener(handler);

		dftControl = startDate;
	}

	@Focus
	public void setFocus() {
		// Focus goes to the start-date picker that loadTop stored.
		dftControl.setFocus();
	}
	
	/**
	 * Fills the combo with "TUTTI" at index 0 and one pattern code at each later index, storing
	 * each pattern as combo data under its index as a string. For example, patterns A and B go
	 * under "1" and "2", so a selection index maps straight to its pattern.
	 */
	private void loadComboPatterns(Combo combo) throws Exception {
		combo.add("TUTTI");
		combo.setData("0",null);
		// getPatterns returns an untyped list, so each entry is cast to ArticlePatternNG.
		List<?> patterns = articleFactory.getPatterns();
		for (int i=0;i<patterns.size();i++) {
			ArticlePatternNG t = (ArticlePatternNG) patterns.get(i);
			combo.add(t.getCode());
			combo.setData(Integer.toString(i + 1), t);
		}
	}

}
