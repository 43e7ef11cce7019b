/*
 * Shows production print rows for articles searched by code and description, with a search bar on
 * top and a sortable eleven-column table below. Pressing Find, or Enter in either field, builds an
 * ArticleFilter of type PRODUCTION_PRINT and sets it as the viewer input. The content provider
 * stores that filter as the ProductionDataFactory default and asks the factory for matching
 * elements. The label provider switch, the column arrays and the comparator array share one column
 * order by index, so they must change together. Creation runs the top bar, the table, then the
 * events and the menu, because the last two need the viewer.
 */
package com.pelladex.calendar.views;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.managers.ProductionDataFactory;
import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;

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
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ProductionPrintView extends APart {

	@Inject
	private ESelectionService selService; 
	
	/**
	 * The command and handler services are used together by the double-click listener.
	 */
	@Inject
	private ECommandService commandService;

    @Inject
    private EHandlerService handlerService; 
    
	@Inject
	EMenuService menuService;
	
	public static final String ID = "com.pelladex.calendar.view.productionprint";

	/**
	 * Created in loadBody and null before that. The content provider, drag support, double-click
	 * listener, context menu and search handler all use it.
	 */
	private TableViewer viewer = null;
	/**
	 * Control that receives focus. loadTop sets it to the code field.
	 */
	private Control dftControl = null;
	
	@Inject
	ProductionDataFactory factory;
	
	/**
	 * Maps each column index to text for a ProductionPrint, with indices 0 to 10 following the
	 * titles array in createColumns. A missing pattern, type, customer or due date becomes an
	 * empty string. Quantities go through QTY_FORMATTER and the due date through DATE_FORMATTER.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			
			if (obj instanceof ProductionPrint) {
				ProductionPrint pp = (ProductionPrint)obj;
				switch (index) {
				case 0: //Codice
					return pp.getArticle().getCode();
				case 1: //Descrizione
					return pp.getArticle().getDescription();
				case 2://Formato
					return pp.getArticle().getPattern() != null ? pp.getArticle().getPattern().getCode() : ""; //$NON-NLS-1$
				case 3: //Type
					return pp.getPoType() != null ? pp.getPoType() : ""; //$NON-NLS-1$
				case 4: //Anno
					return Integer.toString(pp.getPoYear());
				case 5: //Num
					return Integer.toString(pp.getPoNbr());
				case 6: //Cliente/Fornitore
					return pp.getPoCustomer() != null ? pp.getPoCustomer() : ""; //$NON-NLS-1$
				case 7: //Giacenza
					return AppDefaults.QTY_FORMATTER.format(pp.getStock());
				case 8: //Ordinato
					return AppDefaults.QTY_FORMATTER.format(pp.getOrdered()); 
				case 9: //Impegnato
					return AppDefaults.QTY_FORMATTER.format(pp.getEngaged()); 
				case 10: //Data scadenza
					return pp.getPoDueDate() != null ? AppDefaults.DATE_FORMATTER.format(pp.getPoDueDate()) : ""; //$NON-NLS-1$
				default:
					break;
				}
			}
			// Any element that is not a ProductionPrint, or an index outside 0 to 10, falls back
			// to the plain LabelProvider text.
			return getText(obj);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// Delegates to LabelProvider.getImage, so every column of a row gets the same image.
			return getImage(element);
		}
	}

	/**
	 * Turns the viewer input into rows by querying the factory. It also refreshes the viewer when
	 * a property change is delivered to it.
	 */
	class ViewContentProvider implements IStructuredContentProvider, PropertyChangeListener {
	
		@Override
		public Object[] getElements(Object filter) {
			try {
				ArticleFilter af = null;
				// Any input that is not an ArticleFilter, including the null set in loadBody,
				// leaves af null.
				if (filter != null && filter instanceof ArticleFilter)
					af = (ArticleFilter)filter;
				
				// The filter is stored as the factory default and then read back, so the query
				// uses whatever the factory holds after the set. With a null input, what gets
				// loaded depends on ProductionDataFactory.
				factory.setDefaultDataFilter(af);
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			}
			catch (Exception e) {
				// On failure the error is shown in a dialog and null is returned instead of an
				// element array.
				FocusMessageDialog.openError(viewer.getControl().getShell(), "Errore!", e.toString());
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Reloads every row through getElements, using the viewer's current input.
			viewer.refresh();
		}
	}
	
	/**
	 * Create contents of the view part.
	 * @param parent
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
				FocusMessageDialog.openError(parent.getShell(), "Errore!", e.toString());
				e.printStackTrace();
		}
	}

	private void loadMenu(Composite parent) {
		// The popup menu id is registered on the table control, so loadBody must have run first.
		menuService.registerContextMenu(viewer.getControl(), "com.pelladex.calendar.popupmenu.productionprint"); //$NON-NLS-1$
		
	}

	private void loadEvents(Composite parent) {
		hookDoubleClickCommand();
		hookDND();
	}

	private void hookDND() {
		//Add DnD
		int operations = DND.DROP_COPY;
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};

		DragSourceListener listener = new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				// Only the first selected row is dragged, even though the table allows multiple
				// selection.
				IStructuredSelection selection = viewer.getStructuredSelection();
				if (TextTransfer.getInstance().isSupportedType(event.dataType) && !selection.isEmpty()) {
					ProductionPrint productionPrint = (ProductionPrint)selection.getFirstElement();
					// The text is the runtime class name, a colon and the primary key; for
					// example, a ProductionPrint with key 7 gives
					// com.pelladex.dbmodel.tables.ProductionPrint:7. Nothing is set for a non-text
					// type or an empty selection.
					event.data = productionPrint.getClass().getName() + ":" + productionPrint.getPrimaryKey(); //$NON-NLS-1$
				}
			}
		};

		viewer.addDragSupport(operations, transferTypes, listener);
	}

	private void hookDoubleClickCommand() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				
                // The clicked row is not passed; the command is created with null parameters. It
                // is the same edit-order command id that the product view runs.
                ParameterizedCommand command = commandService.createCommand(
                		"com.pelladex.calendar.command.editorder", //$NON-NLS-1$
                		null);
                handlerService.executeHandler(command);

			}
		});
	}

	private void loadBody(Composite parent) {
		// MULTI lets the user select several rows, though the drag path reads only the first of
		// them.
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
		
		viewer =  new TableViewer(parent,style);
		createColumns(viewer);
		
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());
		registerSelectionService(viewer, selService);

		// Setting a null input makes getElements run with a null filter, so the table is filled at
		// start from the factory's default after it has been set to null.
		viewer.setInput(null);
	}

	private void createColumns(TableViewer vw) {
		
		//Posizioni colonne
		//Codice : Descrizione : Formato : Tipo : Anno : Num : Cliente/Fornitore : Giacenza : Ordinato : Impegnato : Data Scadenza
		String[] titles = {"Articolo", "Descrizione", "Formato", "Tipo", "Anno", "Num", "Cliente/Fornitore", "Giacenza", "Ordinato", "Impegnato", "Data Scadenza" }; //$NON-NLS-1$
		// The titles, bounds and style arrays are read together by index and each has eleven
		// entries. They must stay in the order of the label provider switch and the comparator
		// array, or columns get the wrong text, width, alignment or sort.
		int[]    bounds = {100       , 350            , 35       , 30     , 30    , 60   , 200               , 130       , 130       , 130          , 100 };
		int[]    style = {SWT.NONE   , SWT.NONE       , SWT.NONE , SWT.NONE, SWT.RIGHT, SWT.RIGHT, SWT.NONE          , SWT.RIGHT , SWT.RIGHT  , SWT.RIGHT    , SWT.NONE };
	
		TableColumn[] columns = new TableColumn[titles.length];
		
		Comparator<Object>[] comparator = buildComparator();
		
		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn viewerColumn = new TableViewerColumn(vw, style[i]);
			viewerColumn.getColumn().setText(titles[i]);
			viewerColumn.getColumn().setWidth(bounds[i]);
			viewerColumn.getColumn().setResizable(true);
			// Moving a column changes only its display order. Its index, which the label provider
			// and comparators use, stays the same.
			viewerColumn.getColumn().setMoveable(true);
			columns[i] = viewerColumn.getColumn();
		}

		Table table = vw.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// Column i is paired with comparator i. ViewSortProvider receives the viewer, the column
		// array and the comparator array.
		vw.setComparator(new ViewSortProvider(vw, columns, comparator));
		
	}

	/**
	 * Returns one comparator per column, in column order. The typed ProductionPrint comparators
	 * are placed in a raw array and returned as Comparator<Object>, which is why the unchecked
	 * warning is suppressed. Any element they receive must therefore be a ProductionPrint, or the
	 * cast inside fails with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private Comparator<Object>[] buildComparator() {
		//Codice
		Comparator<ProductionPrint> c1 = new Comparator<ProductionPrint>() {
				@Override
				public int compare(ProductionPrint o1, ProductionPrint o2) {
					return o1.getArticle().getCode().compareTo(o2.getArticle().getCode());
				}
			};
		
		//Description
		Comparator<ProductionPrint> c2 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				return o1.getArticle().getDescription().compareTo(o2.getArticle().getDescription());
			}
		};
		
		//Pattern
		Comparator<ProductionPrint> c3 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {

				ArticlePatternNG p1 = o1.getArticle().getPattern();
				ArticlePatternNG p2 = o2.getArticle().getPattern();

				//Gestisco i NULL
				if (p1 == null && p2 == null) 
					return 0;
				// A missing pattern sorts before any present one, and two missing patterns compare
				// equal. Present patterns are ordered by their code string.
				if (p1 == null)
					return -1;
				if (p2 == null)
					return 1;

				return p1.getCode().compareTo(p2.getCode());

			}
		};

		//PO type
		Comparator<ProductionPrint> c4 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				
				// A null type sorts before any non-null one, then the standard String order
				// applies, which is case-sensitive.
				String t1 = o1.getPoType();
				String t2 = o2.getPoType();
				
				//Gestisco i NULL
				if (t1 == null && t2 == null) 
					return 0;
				if (t1 == null)
					return -1;
				if (t2 == null)
					return 1;
				
				//Vado con confronto standard
				return t1.compareTo(t2);
				
			}
		};

		//PO Anno
		Comparator<ProductionPrint> c5 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				// Orders by the difference of the two years; for example, 2023 against 2024 gives
				// -1, so 2023 comes first.
				return o1.getPoYear() - o2.getPoYear();
			}
		};
		
		//PO Numero
		Comparator<ProductionPrint> c6 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				// Orders by the difference of the two numbers; for example, 12 against 5 gives 7,
				// so 5 comes first.
				return o1.getPoNbr() - o2.getPoNbr();
			}
		};
		
		//PO Customer
		Comparator<ProductionPrint> c7 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {				
				// A null customer sorts first, then customers follow case-sensitive String order.
				String t1 = o1.getPoCustomer();
				String t2 = o2.getPoCustomer();
				
				//Gestisco i NULL
				if (t1 == null && t2 == null) 
					return 0;
				if (t1 == null)
					return -1;
				if (t2 == null)
					return 1;
				
				//Vado con confronto standard
				return t1.compareTo(t2);
			}
		};
		
		//Stock
		Comparator<ProductionPrint> c8 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				// Stock, ordered and engaged values are compared with their own compareTo, in the
				// same way as the next two comparators.
				return o1.getStock().compareTo(o2.getStock());
			}
		};

		//Ordered
		Comparator<ProductionPrint> c9 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				return o1.getOrdered().compareTo(o2.getOrdered());
			}
		};
		
		//Engaged
		Comparator<ProductionPrint> c10 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				return o1.getEngaged().compareTo(o2.getEngaged());
			}
		};
		
		//PO DueDate
		Comparator<ProductionPrint> c11 = new Comparator<ProductionPrint>() {
			@Override
			public int compare(ProductionPrint o1, ProductionPrint o2) {
				
				// A missing due date sorts before any present one. Present dates compare
				// chronologically through LocalDate.compareTo.
				LocalDate t1 = o1.getPoDueDate();
				LocalDate t2 = o2.getPoDueDate();
				
				//Gestisco i NULL
				if (t1 == null && t2 == null) 
					return 0;
				if (t1 == null)
					return -1;
				if (t2 == null)
					return 1;
				
				//Vado con confronto standard
				return t1.compareTo(t2);
			} 
		};
		
		//Devo fare un array
		return new Comparator[] { c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11 };
	}

	private void loadTop(Composite parent) throws Exception {
		Composite c = new Composite(parent, SWT.NONE);
		// A single row of five cells: a label, the code field, a label, the description field and
		// the Find button. It stretches horizontally but not vertically.
		c.setLayout(new GridLayout(5, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		Label l = new Label(c, SWT.NONE);
		l.setText("Codice");

		Text sCode = new Text (c, SWT.BORDER);
		sCode.setToolTipText("Inserire il codice articolo da ricercare (o parte di esso)");
		// Codes are limited to 15 characters and kept exactly as typed.
		sCode.setTextLimit(15);
		
		l = new Label(c, SWT.NONE);
		l.setText("Descrizione");

		Text sDescription = new Text (c, SWT.BORDER);
		sDescription.setToolTipText("Inserire la descrizione articolo da ricercare (o parte di essa)");
		sDescription.setTextLimit(35);
		// Typed or pasted text is upper-cased before it enters the field, so the description
		// filter is always upper case; the code field has no such listener. Descriptions are
		// capped at 35 characters.
		sDescription.addVerifyListener(new VerifyListener(){
			public void verifyText(VerifyEvent e) {
				e.text = e.text.toUpperCase();
			}
		});

		Button bFind = new Button (c, SWT.PUSH);
		// Binding the resource manager to the composite disposes the created image when the
		// composite is disposed.
		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), c);
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		// The icon path is resolved inside the bundle that holds this class.
		URL url = FileLocator.find(bundle, new Path("icons/find.png"), null); //$NON-NLS-1$
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		bFind.setImage(resourceManager.create(imageDescriptor));
		bFind.setToolTipText("Ricerca i dati");
		
		// One handler serves both text fields and the button. Default selection covers Enter in a
		// text field, and selection covers the button click.
		SelectionAdapter handler = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operate(e);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				operate(e);
			}
			private void operate(SelectionEvent e) {
				// When both fields are empty, a warning is shown and the input stays unchanged, so
				// no unfiltered search runs.
				if (sCode.getText().isEmpty() && sDescription.getText().isEmpty()) {
					FocusMessageDialog.openWarning(e.display.getActiveShell(), "Attenzione!", "Inserire almeno un filtro di ricerca");
					return;
				}
				ArticleFilter af = new ArticleFilter();
				af.setCode(sCode.getText());
				af.setType(ArticleFilter.Type.PRODUCTION_PRINT);
				af.setDescription(sDescription.getText());
				// Setting the input makes the viewer call getElements with this filter and replace
				// the rows.
				viewer.setInput(af);
			}
		};
				
		sCode.addSelectionListener(handler);
		sDescription.addSelectionListener(handler);
		bFind.addSelectionListener(handler);
		
		// setFocus relies on this assignment, which is made only after the whole top bar is built.
		dftControl = sCode;
		
	}

	@Focus
	public void setFocus() {
		// Works only after loadTop has run, since that is where the code field is assigned.
		dftControl.setFocus();
	}
}
