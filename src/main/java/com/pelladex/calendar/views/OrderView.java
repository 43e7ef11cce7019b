/*
 * An Eclipse e4 part that lists production orders in a sortable table under a two-row search bar.
 * createPartControl builds the search controls, then the table, then the double-click, drag and
 * model hooks and the context menu, and finally restores the saved column layout. The search
 * button builds a new OrderFilter and sets it as the viewer input; the content provider passes
 * that filter to the injected OrderFactory and shows the orders it returns. A "commit" event from
 * the order or task factory refreshes the table. Those listeners are removed when the part is
 * destroyed, and the column layout is written back to preferences when state is persisted.
 */
package com.pelladex.calendar.views;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.managers.filters.OrderFilter;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.Tool;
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
import java.util.Objects;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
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
import org.osgi.service.prefs.BackingStoreException;

/**
 * The part registers itself in hookModel as the listener for "commit" events, so propertyChange
 * below is called from the factories rather than from the widgets.
 */
public class OrderView  extends APart implements PropertyChangeListener {
	@Inject
	private ESelectionService selService;		
	@Inject
	private ECommandService commandService;
	@Inject
	private EHandlerService handlerService;
	@Inject
	EMenuService menuService;	
	@Inject
	ToolPoolFactory toolPoolFactory;
	
	/**
	 * Used both as the command-free identifier of the part and as the preference node path from
	 * which restoreLayout reads the column layout and into which storeState writes it.
	 */
	public static final String ID = "com.pelladex.calendar.view.order";

	/**
	 * Created in loadBody. loadEvents, loadMenu, restoreLayout and the drag and double-click
	 * listeners all dereference it, so loadBody must run before them.
	 */
	private TableViewer viewer = null;
	/**
	 * Assigned the from-status combo as the last step of loadTop, and given focus by setFocus.
	 */
	private Control dftControl = null;
	@Inject
	OrderFactory factory;
	@Inject
	TaskFactory taskFactory;
	@Inject
	ArticleFactory articleFactory;
	

	/**
	 * Column index i here must match titles[i] in createColumns, comparator i in buildComparator
	 * and case i in the editor's getValue. Optional values (foreign key, stock record and its
	 * fields, pattern, annotation, work-in-progress entries) are shown as an empty string rather
	 * than causing a failure.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			if( obj instanceof ProdOrder) {
				ProdOrder o = (ProdOrder)obj;
				
				switch (index) {
					case 0:
						return (o.getForeignKey()==null ? "" : o.getForeignKey());
					case 1:
						return o.getProduct().getCode();
					case 2:
						return o.getProduct().getDescription();
					case 3: {
						ArticleStock as = null;
						
						// Two levels of absence give the same empty cell: the product has no stock
						// record at all, or it has one whose stock value is null. Otherwise the
						// value is formatted with the shared quantity formatter.
						return (((as=o.getProduct().getStock())==null) ? "" : as.getStock()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getStock()));
					}
					case 4: {
						ArticleStock as = null;
						
						return (((as=o.getProduct().getStock())==null) ? "" : as.getPesBreakDate()==null ? "" : AppDefaults.DATE_FORMATTER.format(as.getPesBreakDate()));
					}
					case 5:{
						ArticleStock as = null;
						
						return (((as=o.getProduct().getStock())==null) ? "" : as.getPesBreakQty()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getPesBreakQty()));
					}
					case 6:{
						ArticleStock as = null;

						return (((as=o.getProduct().getStock())==null) ? "" : as.getOptBreakDate()==null ? "" : AppDefaults.DATE_FORMATTER.format(as.getOptBreakDate()));
					}
					case 7:{
						ArticleStock as = null;
						
						return (((as=o.getProduct().getStock())==null) ? "" : as.getOptBreakQty()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getOptBreakQty()));
					}
					case 8:
						return (o.getProduct().getPattern()==null?"":o.getProduct().getPattern().getCode());
					case 9:
						return o.getStatus().toString();
					case 10:
						return AppDefaults.QTY_FORMATTER.format( o.getQuantity());
					case 11:
						return AppDefaults.DATE_FORMATTER.format(o.getDueDate());
					case 12:
						return (o.getAnnotation()!=null ? o.getAnnotation() : "");
					case 13:
						return getFirstTool(o);
					case 14:
						// Columns 14 and 15 show the material description of the first and second
						// work-in-progress entries. For example, an order with exactly one entry
						// fills column 14 and leaves column 15 empty, because 1 <= 1.
						return(o.getWips()==null || o.getWips().length<=0? "" : o.getWips()[0].getMaterial().getCode().getDescription());
					case 15:
						return(o.getWips()==null || o.getWips().length<=1? "" : o.getWips()[1].getMaterial().getCode().getDescription());
				}
			}
			// Reached for elements that are not ProdOrder and for any index above 15;
			// LabelProvider.getText then gives the element's toString, or an empty string for
			// null.
			return getText(obj);
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			// Delegates to LabelProvider.getImage, which returns null by default, so cells have no
			// image unless that method is overridden.
			return getImage(element);
		}
	}

	
	/**
	 * Returns the tool description of the first phase. Any exception along the chain, such as null
	 * phases, an empty phase list or a missing tool, gives an empty string instead. The label
	 * column, the editor value and comparator c13 all use this method.
	 */
	private String getFirstTool(ProdOrder o) {
		try {
			return o.getPhases().get(0).getTool().getDescription();
		} catch (Exception e) {
			return "";
		}
	}


	/*
	 * provider del contenuto 
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		/**
		 * Receives whatever was passed to viewer.setInput. The initial null input, and any input
		 * that is not an OrderFilter, leads to setDefaultDataFilter(null). The factory is then
		 * queried with the filter it reports back as its default. On failure an error dialog is
		 * shown, and null is returned as the element list.
		 */
		public Object[] getElements(Object filter) {
			try {
				OrderFilter of = null;
				
				if( filter!=null && filter instanceof OrderFilter)
					of = (OrderFilter)filter;
				factory.setDefaultDataFilter(of);
				
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			} catch (Exception e) {
				FocusMessageDialog.openError(viewer.getControl().getShell(), "Errore!", e.toString());
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * The steps run in a fixed order: search bar, table, event hooks, context menu, then
	 * restoreLayout once all columns exist. Any exception opens an error dialog and stops the
	 * remaining steps, so the part can be left partly built.
	 */
	@PostConstruct
	public void createPartControl(Composite parent, @Preference(nodePath=ID) IEclipsePreferences prefs) {
		try {
			// configure layout
			parent.setLayout(new GridLayout(1, false));
			
			loadTop(parent);
			loadBody(parent);
			loadEvents(parent);
			loadMenu(parent);

			// restore the stored layout
			restoreLayout(viewer, prefs);
		} catch (Exception e) {
			FocusMessageDialog.openError(parent.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	private void loadMenu(Composite parent) {
		// Binds the popup menu with this identifier to the table control, so right-clicking a row
		// opens it.
		menuService.registerContextMenu(viewer.getControl(), "com.pelladex.calendar.popupmenu.order");
	}

	private void loadEvents(Composite parent) throws VelaException {
		// attiva il passaggio sul comando openorder per il doppioclic
		hookDoubleClickCommand();
		// attiva il supporto DND per l'ordine
		hookDND();
		// attiva le notifiche dal model
		hookModel();
	}


	/**
	 * Allows copy-only drags of the selected order as plain text.
	 */
	private void hookDND() {
		int operations = DND.DROP_COPY;
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		DragSourceListener listener = new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				IStructuredSelection selection = viewer.getStructuredSelection();

				if( TextTransfer.getInstance().isSupportedType(event.dataType) && !selection.isEmpty()){
					ProdOrder prodOrder =(ProdOrder)selection.getFirstElement();
					
					// Only the first selected order is sent, even when several rows are selected.
					// The text is the runtime class name and the primary key joined by a colon,
					// for example "com.pelladex.dbmodel.tables.ProdOrder:" followed by the key.
					event.data = prodOrder.getClass().getName() + ":" + prodOrder.getPrimaryKey();
				}
			}
		};

		viewer.addDragSupport(operations, transferTypes, listener);
	}


	/*
	 * Si registra al commit sui factory del modello: esegue automaticamente il refresh dopo un commit degli oggetti
	 */
	private void hookModel() throws VelaException {
		// The same "commit" property is observed on both factories, so saving either an order or a
		// task refreshes this table.
		taskFactory.getEvtSupport().addPropertyChangeListener("commit", this);
		factory.getEvtSupport().addPropertyChangeListener("commit", this);
	}

	/*
	 * evento preso dal factory (Model) - commit avvenuto
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// TableViewer.refresh asks the content provider for elements again with the current input,
		// so the factory is queried again with the last search filter.
		viewer.refresh();
	}

	/**
	 * Undoes hookModel, so that neither factory keeps notifying this part after it is disposed.
	 */
	@PreDestroy
	void close() throws VelaException {
		taskFactory.getEvtSupport().removePropertyChangeListener("commit", this);
		factory.getEvtSupport().removePropertyChangeListener("commit", this);
	}

	private void hookDoubleClickCommand() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// The command is created without parameters, so the double-clicked element is not
				// passed in the command itself.
				ParameterizedCommand command = commandService.createCommand("com.pelladex.calendar.command.openorder", null);
				
				handlerService.executeHandler(command);
			}
		});
	}

	private void loadBody(Composite parent) {
		// MULTI lets several rows be selected; FULL_SELECTION highlights the whole row.
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
				
		viewer = new TableViewer(parent, style);
		createColumns(viewer);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());			
		// Registers the viewer with the selection service before any data is loaded. The
		// setInput(null) call that follows makes the first query with a null filter.
		registerSelectionService(viewer, selService);			
		// fetch data
		viewer.setInput(null);
	}


	private void createColumns(TableViewer vw) {
		Table table = vw.getTable();		
		// titles, bounds and style are parallel arrays with 16 entries each. Adding a column means
		// extending all three, plus the label switch, the editor switch and the comparator array,
		// at the same index.
		String[] titles = { 
				"Chiave sys", 
				"Prodotto", "Descrizione", "Giacenza","Primo Neg.Pess.", "Quantit\u00E0", "Primo Neg.Ott.", "Quantit\u00E0",
				"For.",
				"Stato", "Quantit\u00E0", "Data Scadenza", "Annotazioni", "Primo reparto", "Semilavorato 1","Semilavorato 2"};
				
		int[] bounds = { 
				100,
				100, 350, 150, 150, 150, 150, 150, 
				50,
				100, 200, 200, 400, 400, 400, 400};

		int[] style = new int[] { 
				SWT.NONE, 
				SWT.NONE, SWT.NONE, SWT.RIGHT,SWT.RIGHT,SWT.RIGHT,SWT.RIGHT,SWT.RIGHT, SWT.NONE,
				SWT.RIGHT, SWT.NONE, SWT.NONE, SWT.NONE, SWT.NONE,SWT.NONE,SWT.NONE
				};

		TableColumn[] columns = new TableColumn[titles.length];
		// comparator[i] belongs to columns[i]. ViewSortProvider receives both arrays so that it
		// can sort by the column the user picks.
		Comparator<Object>[] comparator = buildComparator();
	
		for (int i = 0; i < titles.length; i++) {
			final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, style[i]);
				
			viewerColumn.getColumn().setText(titles[i]);
			viewerColumn.getColumn().setWidth(bounds[i]);
			viewerColumn.getColumn().setResizable(true);
			viewerColumn.getColumn().setMoveable(true);
			// Every column gets an editor, so any cell can be opened for editing.
			viewerColumn.setEditingSupport(buildEditor(i));
			columns[i] = viewerColumn.getColumn();
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		vw.setComparator(new ViewSortProvider(vw, columns, comparator));
	}

	
	/**
	 * Each cell opens a text editor holding the same text the label provider shows. canEdit
	 * returns true for every element and setValue is empty, so whatever is typed is never written
	 * back to the order.
	 */
	private EditingSupport buildEditor(final int index) {
		return new EditingSupport(viewer) {
			// One TextCellEditor is created per column when the column is built, and it is reused
			// for every row in that column.
			private final CellEditor cellEditor = new TextCellEditor(viewer.getTable());
			protected CellEditor getCellEditor(Object element) {
				return cellEditor;
			}
			protected boolean canEdit(Object element) {
				return true;
			}
			protected Object getValue(Object element) {
				Object v = "";
				
				if( element instanceof ProdOrder){
					ProdOrder o = (ProdOrder)element;
					
					switch (index) {
					case 0:
						v =(o.getForeignKey()==null ? "" : o.getForeignKey());
						break;
					case 1:
						v = o.getProduct().getCode();
						break;
					case 2:
						v = o.getProduct().getDescription();
						break;
					case 3: {
						ArticleStock as = null;
						
						v = (((as=o.getProduct().getStock())==null) ? "" : as.getStock()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getStock()));
						break;
					}
					case 4: {
						ArticleStock as = null;
						
						v = (((as=o.getProduct().getStock())==null) ? "" : as.getPesBreakDate()==null ? "" : AppDefaults.DATE_FORMATTER.format(as.getPesBreakDate()));
						break;
					}
					case 5: {
						ArticleStock as = null;
						
						v = (((as=o.getProduct().getStock())==null) ? "" : as.getPesBreakQty()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getPesBreakQty()));
						break;
					}
					case 6: {
						ArticleStock as = null;

						v = (((as=o.getProduct().getStock())==null) ? "" : as.getOptBreakDate()==null ? "" : AppDefaults.DATE_FORMATTER.format(as.getOptBreakDate()));
						break;
					}
					case 7: {
						ArticleStock as = null;
						
						v = (((as=o.getProduct().getStock())==null) ? "" : as.getOptBreakQty()==null ? "" : AppDefaults.QTY_FORMATTER.format(as.getOptBreakQty()));
						break;
					}						
					case 8:
						v = (o.getProduct().getPattern()==null?"":o.getProduct().getPattern().getCode());
						break;
					case 9:
						v = o.getStatus().toString();
						break;					
					case 10:
						v = AppDefaults.QTY_FORMATTER.format( o.getQuantity());
						break;
					case 11:
						v = AppDefaults.DATE_FORMATTER.format(o.getDueDate());
						break;
					case 12:
						v = (o.getAnnotation()!=null ? o.getAnnotation() : "");
						break;
					case 13:
						v = getFirstTool(o);
						break;									
					case 14:
						v = (o.getWips()==null || o.getWips().length<=0? "": o.getWips()[0].getMaterial().getCode().getDescription());
						break;									
					case 15:
						v = (o.getWips()==null || o.getWips().length<=1 ? "": o.getWips()[1].getMaterial().getCode().getDescription());
						break;									
					}
				}
				return v;
			}
			
			protected void setValue(Object element, Object value) {
			}
		};
	}

	/**
	 * Builds 16 comparators, one per column index. Comparators on optional values put null or
	 * missing values before present ones and treat two missing values as equal. The array is
	 * returned as a raw Comparator array.
	 */
	private Comparator<Object>[] buildComparator() {
		Comparator<ProdOrder> c0 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// For example, an order with a null foreign key returns -1 against one with a key,
				// so orders without a key come first in ascending order.
				if( o1.getForeignKey() == null && o2.getForeignKey() == null )
					return 0;
				if( o1.getForeignKey() == null )
					return -1;
				if(o2.getForeignKey() == null)
					return 1;
				return o1.getForeignKey().compareTo(o2.getForeignKey());
			}
		};
		Comparator<ProdOrder> c1 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				return o1.getProduct().getCode().compareTo(o2.getProduct().getCode());
			}
		};
		Comparator<ProdOrder> c2 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				return o1.getProduct().getDescription().compareTo(o2.getProduct().getDescription());
			}
		};
		Comparator<ProdOrder> c3 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// A product without a stock record and a stock record with a null value are
				// treated the same, as null.
				BigDecimal s1 = (o1.getProduct().getStock()==null ? null : o1.getProduct().getStock().getStock() );
				BigDecimal s2 = (o2.getProduct().getStock()==null ? null : o2.getProduct().getStock().getStock() );
				
				if( s1==null && s2==null ) return 0;
				if( s1==null) return -1;
				if( s2==null) return 1;
				
				return s1.compareTo(s2);
			}
		};
		Comparator<ProdOrder> c4 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				LocalDate s1 = (o1.getProduct().getStock()==null ? null : o1.getProduct().getStock().getPesBreakDate() );
				LocalDate s2 = (o2.getProduct().getStock()==null ? null: o2.getProduct().getStock().getPesBreakDate() );
				
				if( s1==null && s2==null ) return 0;
				if( s1==null) return -1;
				if( s2==null) return 1;
					
				return s1.compareTo(s2);
			}
		};
		Comparator<ProdOrder> c5 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				BigDecimal s1 = (o1.getProduct().getStock()==null ? null : o1.getProduct().getStock().getPesBreakQty() );
				BigDecimal s2 = (o2.getProduct().getStock()==null ? null : o2.getProduct().getStock().getPesBreakQty() );
				
				if( s1==null && s2==null ) return 0;
				if( s1==null) return -1;
				if( s2==null) return 1;
				
				return s1.compareTo(s2);
			}
		};
		Comparator<ProdOrder> c6 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				LocalDate s1 = (o1.getProduct().getStock()==null ? null: o1.getProduct().getStock().getOptBreakDate() );
				LocalDate s2 =(o2.getProduct().getStock()==null ? null : o2.getProduct().getStock().getOptBreakDate() );
				
				if( s1==null && s2==null ) return 0;
				if( s1==null) return -1;
				if( s2==null) return 1;
		
				return s1.compareTo(s2);
			}
		};
		Comparator<ProdOrder> c7 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				BigDecimal s1 = (o1.getProduct().getStock()==null ? null : o1.getProduct().getStock().getOptBreakQty() );
				BigDecimal s2 = (o2.getProduct().getStock()==null ? null : o2.getProduct().getStock().getOptBreakQty() );
				
				if( s1==null && s2==null ) return 0;
				if( s1==null) return -1;
				if( s2==null) return 1;
				
				return s1.compareTo(s2);
			}
		};
		Comparator<ProdOrder> c8 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				if( o1.getProduct().getPattern()==null && o2.getProduct().getPattern()==null) return 0;
				if( o1.getProduct().getPattern()==null) return -1;
				if( o2.getProduct().getPattern()==null) return 1;
				
				return o1.getProduct().getPattern().getCode().compareTo( o2.getProduct().getPattern().getCode());
			}
		};
		Comparator<ProdOrder> c9 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// Enum compareTo compares ordinals, so orders sort in the declaration order of
				// OrderStatus values, not alphabetically by their text.
				return o1.getStatus().compareTo(o2.getStatus());
			}
		};
		Comparator<ProdOrder> c10 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				return o1.getQuantity().compareTo(o2.getQuantity());
			}
		};
		Comparator<ProdOrder> c11 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// Objects.compare returns 0 when both arguments are the same reference (including
				// both null); otherwise it passes them to LocalDate.compareTo.
				return Objects.compare(o1.getDueDate(), o2.getDueDate(), LocalDate::compareTo );
			}
		};
		Comparator<ProdOrder> c12 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				if( o1.getAnnotation() == null && o2.getAnnotation() == null ) return 0;
				if( o1.getAnnotation() == null  ) return -1;
				if( o2.getAnnotation() == null ) return 1;
				
				return o1.getAnnotation().compareTo(o2.getAnnotation());
			}
		};
		Comparator<ProdOrder> c13 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// A missing first phase compares as an empty string, which sorts before any
				// non-empty tool description.
				return getFirstTool(o1).compareTo(getFirstTool(o2));
			}
		};
		Comparator<ProdOrder> c14 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				// An order with no work-in-progress entries sorts first. c15 below applies the
				// same rule with a minimum of two entries, because it compares element 1.
				if( (o1.getWips()==null || o1.getWips().length==0) && (o2.getWips()==null || o2.getWips().length==0))
					return 0;
				if( o1.getWips()==null || o1.getWips().length==0) return -1;
				if( o2.getWips()==null || o2.getWips().length==0) return 1;
				
				return o1.getWips()[0].getMaterial().getCode().getDescription().compareTo(o2.getWips()[0].getMaterial().getCode().getDescription());
			}
		};
		Comparator<ProdOrder> c15 = new Comparator<ProdOrder>() {
			public int compare(ProdOrder o1, ProdOrder o2) {
				if( (o1.getWips()==null || o1.getWips().length<2) && (o2.getWips()==null || o2.getWips().length<2))
					return 0;
				if( o1.getWips()==null || o1.getWips().length<2) return -1;
				if( o2.getWips()==null || o2.getWips().length<2) return 1;
				
				return o1.getWips()[1].getMaterial().getCode().getDescription().compareTo(o2.getWips()[1].getMaterial().getCode().getDescription());
			}
		};
		
		// Array position i must equal the column index used in createColumns and in the label
		// provider.
		return (new Comparator[] { c0,c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12, c13, c14, c15} );
	}


	/**
	 * cBase is a two-column grid. The first composite (status range and due-date range) sits in
	 * row one, the find button sits to its right spanning both rows, and the second composite
	 * (tool, code, description, order type and number, pattern) wraps into row two.
	 */
	private void loadTop(Composite parent) throws Exception {
		Composite c;
		Label l;

		// 1'elemento di composite
		Composite cBase = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(2, false);
			gl.marginHeight = 0;
			gl.verticalSpacing = 0;
			cBase.setLayout(gl);
			cBase.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false));
				c = new Composite(cBase, SWT.NONE);
				c.setLayout(new GridLayout(8, false));
					l =new Label(c, SWT.NONE);
					l.setText("Da stato ordine");
					
					Combo cFromSts = new Combo(c, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);					
					
					loadComboStatus(cFromSts);
					// The from-status combo starts on the first status, and the to-status combo
					// below starts on the third from last. With ten statuses, for example, that is
					// index 7. If there were fewer than three statuses, the negative index would
					// be ignored by Combo.select and nothing would be selected.
					cFromSts.select(0);
					
					l =new Label(c, SWT.NONE);
					l.setText("A stato ordine");
					
					Combo cToSts = new Combo(c, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);					
					
					loadComboStatus(cToSts);
					cToSts.select(cToSts.getItemCount()-3);
	
					// date scadenza
					LocalDateTime baseDate = taskFactory.getBaseDate();
					// The date range starts from the task factory's base date and due date. Only
					// the date part of these values is used.
					LocalDateTime dueDate = taskFactory.getDueDate();
					
					l =new Label(c, SWT.NONE);
					l.setText("Da data scadenza");
					
					DateTime startDate = new DateTime(c, SWT.DATE | SWT.DROP_DOWN | SWT.MEDIUM | SWT.BORDER);
					startDate.setYear(baseDate.getYear());
					// SWT DateTime months are zero-based, so March (3) is set as 2. getDate in the
					// handler adds 1 back.
					startDate.setMonth(baseDate.getMonthValue()-1);
					startDate.setDay(baseDate.getDayOfMonth());
					
					l =new Label(c, SWT.NONE);
					l.setText("A data scadenza");
					
					DateTime toDate = new DateTime(c, SWT.DATE | SWT.DROP_DOWN | SWT.MEDIUM | SWT.BORDER);
					toDate.setYear(dueDate.getYear());
					toDate.setMonth(dueDate.getMonthValue()-1);
					toDate.setDay(dueDate.getDayOfMonth());
					
				Button bFind = new Button(cBase, SWT.PUSH);
				
				// Because the resource manager is owned by composite c, the find icon it creates
				// is disposed together with that composite.
				ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), c);
				
				Bundle bundle = FrameworkUtil.getBundle(getClass());
				// The icon is looked up inside this class's OSGi bundle.
				URL url = FileLocator.find(bundle, new Path("icons/find.png"), null);
				ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);

				bFind.setImage(resourceManager.create(imageDescriptor));
				bFind.setToolTipText("Ricerca i dati");
				// A vertical span of 2 lets the button stand beside both rows of search controls.
				bFind.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 2));
				c = new Composite(cBase, SWT.NONE);
				c.setLayout(new GridLayout(14, false));
				c.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false));
					l =new Label(c, SWT.NONE);
					l.setText("Macchina");
									
					Combo cTools = new Combo(c, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
					loadComboTools(cTools);
					cTools.select(0);												
										
					Button onlyFirstPhase = new Button(c, SWT.CHECK);
					onlyFirstPhase.setText("Ricerca macchina solo su prima fase");
										
					l =new Label(c, SWT.NONE);
					l.setText("Codice");
									
					Text sCode = new Text(c, SWT.BORDER);
					sCode.setToolTipText("Inserire il codice articolo da ricercare (o parte di esso)");
					// The text limits are 15 characters for code, 35 for description, 1 for order
					// type and 5 for order number.
					sCode.setTextLimit(15);
					
					l =new Label(c, SWT.NONE);
					l.setText("Descrizione");
									
					Text sDescription = new Text(c, SWT.BORDER);
					sDescription.setToolTipText("Inserire la descrizione articolo da ricercare (o parte di essa)");
					sDescription.setTextLimit(35);
					sDescription.addVerifyListener(new VerifyListener() {
						@Override
						public void verifyText(VerifyEvent e) {
							// Typed or pasted description text is converted to upper case before
							// it enters the field, so the filter always receives upper-case text.
							e.text = e.text.toUpperCase();							
						}
						
					});
					
					l =new Label(c, SWT.NONE);
					l.setText("Tipo Ordine");
									
					Text tOrder = new Text(c, SWT.BORDER);
					tOrder.setToolTipText("Ricerca per tipo ordine");
					tOrder.setTextLimit(1);
					
					
					l =new Label(c, SWT.NONE);
					l.setText("Nr.Ordine");
									
					Text sOrder = new Text(c, SWT.BORDER);
					sOrder.setToolTipText("Ricerca per numero ordine");
					sOrder.setTextLimit(5);
					sOrder.addVerifyListener(new VerifyListener() {
						@Override
						public void verifyText(VerifyEvent e) {
							// Drops every non-digit from the inserted text. For example, pasting
							// "12a3" inserts "123". Together with the five-character limit, this
							// ensures the BigDecimal parse in operate only ever sees one to five
							// digits.
							char[] cs = e.text.toCharArray();
							StringBuffer sb = new StringBuffer();

							// keep only digits
							for( char c : cs )
								if( c >= '0' && c <= '9' )
									sb.append(c);
							
							e.text = sb.toString();							
						}
						
					});
					
					
					
					l =new Label(c, SWT.NONE);
					l.setText("For");
					
					Combo cPatterns = new Combo(c, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
					loadComboPatterns(cPatterns);
					cPatterns.select(0);					
					
		// This handler is attached only to the find button and handles both plain and default
		// selection the same way.
		SelectionAdapter handler = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				operate(e);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				operate(e);
			}
			
			private void operate(SelectionEvent e) {
				// A new filter is built on every search from the current widget values. Setting it
				// as the input makes the viewer call getElements, which runs the query.
				OrderFilter of = new OrderFilter();
				
				of.setFromDate(getDate(startDate));
				of.setToDate(getDate(toDate));
				of.setFromStatus( getStatus(cFromSts));
				of.setToStatus( getStatus(cToSts));
				of.setArticleCode(sCode.getText());
				of.setTool(getTool(cTools));
				of.setSearchOnlyPf(onlyFirstPhase.getSelection());
				of.setArticleDescription(sDescription.getText());
				// Combo data is keyed by the selection index as a string. Index 0, "TUTTI", has
				// null data, meaning no pattern restriction. The key "-1" for no selection has no
				// data either, so Widget.getData also returns null then.
				of.setArticlePattern( (ArticlePatternNG) cPatterns.getData( Integer.toString(cPatterns.getSelectionIndex()) ));
				// An empty order number becomes null, meaning no filter on that field.
				of.setNumord(sOrder.getText().isEmpty() ? null : new BigDecimal(sOrder.getText()));
				of.setTipord(tOrder.getText().isEmpty()? null : tOrder.getText().toUpperCase());
				
				viewer.setInput(of);
			}
			
			private Tool getTool(Combo combo) {
				int i = combo.getSelectionIndex();
				
				// A combo returns -1 when nothing is selected, so no lookup is made.
				if( i<0 ) return null;
				
				return (Tool)combo.getData(Integer.toString(i));
			}

			private OrderStatus getStatus(Combo combo) {
				int i = combo.getSelectionIndex();
				
				if( i<0 ) return null;
				
				return (OrderStatus)combo.getData(Integer.toString(i));
			}					
				
			private LocalDate getDate(DateTime date) {
				return(LocalDate.of(date.getYear(), date.getMonth()+1, date.getDay()));
			}
		};
		bFind.addSelectionListener(handler);

		dftControl = cFromSts;
	}

	 /**
	  * Item 0, "TUTTI", maps to null, meaning any tool. Tool i is stored under key i+1 so that its
	  * key equals its combo index; for example, the first tool is item 1 with key "1".
	  */
	 private void loadComboTools(Combo combo) throws Exception {
		combo.add("TUTTI");
		combo.setData("0", null);
		
		List<Tool> tools = toolPoolFactory.getTools();
			
		for( int i=0;i<tools.size(); i++ ) {
			Tool t = tools.get(i);
				
			combo.add(t.getDescription());
			combo.setData( Integer.toString(i+1), t );
		}			
	}

	 /**
	  * Uses the same indexing as loadComboTools: "TUTTI" at 0 with null data, and pattern i under
	  * key i+1. Each element of the returned list is cast to ArticlePatternNG.
	  */
	 private void loadComboPatterns(Combo combo) throws Exception {
		combo.add("TUTTI");
		combo.setData("0", null);
		
		List<?> patterns = articleFactory.getPatterns();
			
		for( int i = 0; i < patterns.size(); i++ ) {
			ArticlePatternNG t = (ArticlePatternNG) patterns.get(i);
				
			combo.add(t.getCode());
			combo.setData( Integer.toString(i + 1), t );
		}
	}
	 
	/**
	 * There is no "all" entry here, so status i is stored under key i, matching its combo index
	 * directly.
	 */
	private void loadComboStatus(Combo combo) {
		OrderStatus[] os = OrderStatus.values();
		
		for(int i=0; i<os.length; i++) {
			combo.add(os[i].toString());
			combo.setData(Integer.toString(i), os[i]);
		}
	}

	@Focus
	public void setFocus() {
		// Gives keyboard focus to the from-status combo that loadTop stored.
		dftControl.setFocus();
	}

	/**
	 * Does nothing if the viewer was never created. Otherwise it saves the column layout under the
	 * ID node and flushes it, and only prints flush failures.
	 */
	@PersistState
	public void storeState(@Preference(nodePath=ID) IEclipsePreferences prefs) {
		if( viewer != null ) {
			storeLayout(viewer, prefs);
			
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
	}

}
