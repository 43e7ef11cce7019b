/*
 * An Eclipse e4 part that shows tasks in a sortable table, filtered by a tool and a start-date
 * range chosen in a bar above it. createPartControl builds the filter bar, then the table, then
 * the listeners and the context menu. The table's input is a TaskFilter: the content provider
 * hands it to the injected TaskFactory as its default filter and then fetches the rows. "commit"
 * events from the task and order factories refresh the table, and those listeners are removed in
 * close. Double-click runs an open-task command, and dragging copies a text reference to the first
 * selected task.
 */
package com.pelladex.calendar.views;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.ViewSortProvider;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.managers.filters.TaskFilter;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class TaskView extends APart implements PropertyChangeListener{
	@Inject private ESelectionService selService;
	@Inject private ECommandService commandService;
	@Inject private EHandlerService handlerService;
	@Inject
	EMenuService menuService;

	public static final String ID = "com.pelladex.calendar.view.task"; //$NON-NLS-1$

	private TableViewer viewer = null;
	/**
	 * Set to the tool combo by loadTop and given focus by setFocus.
	 */
	private Control dftControl = null;
	@Inject TaskFactory factory;
	@Inject OrderFactory orderFactory;
	@Inject ToolPoolFactory toolPoolFactory;
	
	/**
	 * Column indexes 0 to 5 here must match the titles in createColumns, the cases in buildEditor
	 * and the comparator order in buildComparator, or text, editing and sorting drift apart.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			if (obj instanceof TaskNG t) {
				switch (index) {
				case 0:
					return t.getTaskSource().getCode();
				case 1:
					return t.getTaskSource().getDescription();
				case 2:
					return t.getTaskSource().getTool().getCode();
				case 3:
					return t.getTaskSource().getTool().getDescription();
				case 4:
					return AppDefaults.TIMESTAMP_FORMATTER.format(t.getStartDate());
				case 5:
					return AppDefaults.TIMESTAMP_FORMATTER.format(t.getDueDate());
				}
			}
			// Any element that is not a TaskNG falls back to LabelProvider's getText, i.e. its
			// toString.
			return getText(obj);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return getImage(element);
		}
	}

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * The viewer passes its input as the filter argument, so this runs on every setInput and
		 * refresh.
		 */
		public Object[] getElements(Object filter) {
			try {
				TaskFilter tf=null;
				if(filter!=null && filter instanceof TaskFilter) tf=(TaskFilter)filter;
				// This writes shared factory state: the last filter shown stays the factory's
				// default, and a null or non-TaskFilter input sets it to null.
				factory.setDefaultDataFilter(tf);
				return factory.getElements(factory.getDefaultDataFilter()).toArray();
			} catch (Exception e) {
				// On failure the error is shown and null is returned instead of rows.
				FocusMessageDialog.openError(viewer.getControl().getShell(), "Errore!", e.toString());
				e.printStackTrace();
			}
			return null;
		}
	}

	@PostConstruct
	public void createPartControl(Composite parent) {
		// Order matters: loadEvents and loadMenu use the viewer created in loadBody. Any exception
		// stops the remaining steps and is reported in a dialog.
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
		menuService.registerContextMenu(viewer.getControl(), "com.pelladex.calendar.popupmenu.task");
	}

	private void loadEvents(Composite parent) throws VelaException {
		hookDoubleClickCommand();
		hookModel();
		hookDND();
	}

	private void hookDND() {
		  // Only copy is offered, and only as plain text.
		  int operations = DND.DROP_COPY;
		  Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance()};
		  DragSourceListener listener=new DragSourceAdapter() {
			  @Override
			  public void dragSetData(DragSourceEvent event) {
				    // get the data from the source
				    IStructuredSelection selection = viewer.getStructuredSelection();
				    if (TextTransfer.getInstance().isSupportedType(event.dataType) &&  !selection.isEmpty()) {
				    	TaskNG t=((TaskNG)selection.getFirstElement());
				      // Even with a multi-row selection only the first task is sent, as its class
				      // name, a colon and its primary key.
				      event.data=t.getClass().getName()+":"+t.getPrimaryKey(); // the data to copy
				    }
				  }
		  };
		  viewer.addDragSupport(operations, transferTypes, listener);
	}

	private void hookModel() throws VelaException {
		// Only the "commit" property is observed, on both factories.
		factory.getEvtSupport().addPropertyChangeListener("commit", this);
		orderFactory.getEvtSupport().addPropertyChangeListener("commit", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Refreshing calls getElements again with the current input, so the last filter is applied
		// anew.
		viewer.refresh();
	}

	@PreDestroy
	void close() throws VelaException{
		factory.getEvtSupport().removePropertyChangeListener("commit", this);
		orderFactory.getEvtSupport().removePropertyChangeListener("commit", this);
	}

	private void hookDoubleClickCommand() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// The command is created without parameters, and the clicked element is not passed
				// to it here.
				ParameterizedCommand command = commandService.createCommand("com.pelladex.calendar.command.opentask", null);
				handlerService.executeHandler(command);
			}
		});
	}

	private void loadBody(Composite parent) {
		// MULTI allows several selected rows, but dragging uses only the first.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
		viewer = new TableViewer(parent, style);
		createColumns(viewer);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setContentProvider(new ViewContentProvider());
        registerSelectionService(viewer, selService);
		// A null input triggers the first load, which sets a null default filter on the factory.
		viewer.setInput(null);
	}

	// Create the columns, and sort out the comparators...
	private void createColumns(TableViewer vw) {
		String[] titles = { "Cod", "Descrizione","Macc.","Descrizione","Data/Ora inizio","Data/Ora fine"};
		int[] bounds = { 200, 350, 100, 350, 200, 200 };
		// A new int array holds only zeros, so every column gets SWT.NONE.
		int[] style = new int[titles.length];
		
		TableColumn[] columns = new TableColumn[titles.length];
		// One comparator per column, in the same order as titles.
		Comparator<Object>[] comparator = buildComparator();
		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn column = new TableViewerColumn(viewer, style[i]);
			column.getColumn().setText(titles[i]);
			column.getColumn().setWidth(bounds[i]);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);
			// Each column gets its own editing support bound to its index.
			column.setEditingSupport(buildEditor(i));
			columns[i] = column.getColumn();
		}
		Table table = vw.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		vw.setComparator(new ViewSortProvider(vw, columns, comparator));
	}

	private EditingSupport buildEditor(int index) {
		return new EditingSupport(viewer) {
			// One text editor is created per column and reused for every row.
			private final CellEditor cellEditor = new TextCellEditor(viewer.getTable());
			protected CellEditor getCellEditor(Object element) {
                return cellEditor;
			}
			protected boolean canEdit(Object element) {
				return true;
			}
			protected Object getValue(Object element) {
				if (element instanceof TaskNG t) {
					switch (index) {
					case 0:
						return t.getTaskSource().getCode();
					case 1:
						return t.getTaskSource().getDescription();
					case 2:
						return t.getTaskSource().getTool().getCode();
					case 3:
						return t.getTaskSource().getTool().getDescription();
					case 4:
						return AppDefaults.TIMESTAMP_FORMATTER.format(t.getStartDate());
					case 5:
						return AppDefaults.TIMESTAMP_FORMATTER.format(t.getDueDate());
					}
				}
				// Non-task elements edit as an empty string.
				return "";
			}
			// The typed value is not stored, so editing leaves the task unchanged.
			protected void setValue(Object element, Object value) {
			}
		};
	}

	/**
	 * Strings compare with String.compareTo, which is case-sensitive, and dates by their natural
	 * order. Each comparator dereferences the task source, tool and dates without null checks.
	 */
	private Comparator<Object>[] buildComparator() {
		Comparator<TaskNG> c1=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getTaskSource().getCode().compareTo(t2.getTaskSource().getCode());
			}
		};
		Comparator<TaskNG> c2=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getTaskSource().getDescription().compareTo(t2.getTaskSource().getDescription());
			}
		};
		Comparator<TaskNG> c3=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getTaskSource().getTool().getCode().compareTo(t2.getTaskSource().getTool().getCode());
			}
		};
		Comparator<TaskNG> c4=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getTaskSource().getTool().getDescription().compareTo(t2.getTaskSource().getTool().getDescription());
			}
		};
		Comparator<TaskNG> c5=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getStartDate().compareTo(t2.getStartDate());
			}
		};
		Comparator<TaskNG> c6=new Comparator<TaskNG>() {
			@Override
			public int compare(TaskNG t1, TaskNG t2) {
				return t1.getDueDate().compareTo(t2.getDueDate());
			}
		};
		// Java cannot create a generic array, so a raw Comparator array is returned.
		return new Comparator[]{c1,c2,c3,c4,c5,c6};
	}

	private void loadTop(Composite parent) throws Exception{
		Label l;
		Composite c = new Composite(parent, SWT.NONE);
		// Seven cells in one row: label, tool combo, label, start picker, label, end picker, find
		// button.
		c.setLayout(new GridLayout(7, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		l=new Label(c,SWT.NONE);l.setText("Macchina");
		Combo cTools=new Combo(c,SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		loadComboTools(cTools);
		// Index 0 is the "TUTTI" entry, whose data is null, so the first search has no tool
		// filter.
		cTools.select(0);
		// Both date pickers open on the factory's base and due dates.
		LocalDateTime baseDate=factory.getBaseDate();
		LocalDateTime dueDate=factory.getDueDate();
		l=new Label(c,SWT.NONE);l.setText("Da data inizio");
		DateTime startDate=new DateTime(c,SWT.DATE|SWT.MEDIUM|SWT.DROP_DOWN|SWT.BORDER);
		startDate.setYear(baseDate.getYear());
		// SWT months are zero-based: March has month value 3 and is set as 2.
		startDate.setMonth(baseDate.getMonthValue()-1);
		startDate.setDay(baseDate.getDayOfMonth());
		l=new Label(c,SWT.NONE);l.setText("A data inizio");
		DateTime toDate=new DateTime(c,SWT.DATE|SWT.MEDIUM|SWT.DROP_DOWN|SWT.BORDER);
		toDate.setYear(dueDate.getYear());
		toDate.setMonth(dueDate.getMonthValue()-1);
		toDate.setDay(dueDate.getDayOfMonth());
		
		Button bFind=new Button(c, SWT.PUSH);
		// The manager is tied to composite c, so the icon image is disposed with it.
		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(), c);
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		URL url = FileLocator.find(bundle, new Path("icons/find.png"), null);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		bFind.setImage(resourceManager.create(imageDescriptor));
		SelectionAdapter handler=new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operate(e);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				operate(e);
			}
			// Builds a fresh filter from the widgets at click time; setting it as input makes the
			// viewer reload.
			private void operate(SelectionEvent e) {
				TaskFilter tf = new TaskFilter();
				tf.setFromDate(getFromDate(startDate));
				tf.setToDate(getToDate(toDate));
				tf.setTool(getTool(cTools));
				viewer.setInput(tf);
			}
			private Tool getTool(Combo combo) {
				int i=combo.getSelectionIndex();
				// With nothing selected the tool filter is null.
				if(i<0) return null;
				// Data is keyed by the item index as text: index 3 reads key "3", which holds
				// tools.get(2).
				return (Tool)combo.getData(Integer.toString(i));
			}
			private LocalDate getDate(DateTime date) {
				// Adds 1 back to SWT's zero-based month.
				return LocalDate.of(date.getYear(), date.getMonth()+1, date.getDay());
			}
			private LocalDateTime getToDate(DateTime date) {
				// LocalTime.MAX is 23:59:59.999999999, so the end day is included whole.
				return getDate(date).atTime(LocalTime.MAX);
			}
			private LocalDateTime getFromDate(DateTime date) {
				return getDate(date).atStartOfDay();
			}
		};
		bFind.addSelectionListener(handler);
		bFind.setToolTipText("Ricerca i dati");
		dftControl=cTools;
	}

	private void loadComboTools(Combo combo) throws Exception {
		combo.add("TUTTI");
		// Key "0" matches the leading "TUTTI" item; real tools are keyed from "1", offset by one
		// from their list index.
		combo.setData("0", null);
		List<Tool> tools = toolPoolFactory.getTools();
		for (int i = 0; i < tools.size(); i++) {
			Tool t=tools.get(i);
			combo.add(t.getDescription());
			combo.setData(Integer.toString(i+1),t);
		};
	}

	@Focus
	public void setFocus() {
		// Gives focus to the tool combo.
		dftControl.setFocus();
	}

}
