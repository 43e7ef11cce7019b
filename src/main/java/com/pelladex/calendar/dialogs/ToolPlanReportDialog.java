/*
 * Lets the user pick a tool pool, tick some of its tools and a range of production start dates,
 * then prints a tool plan report for the ticked tools. Choosing a pool in the combo rebuilds the
 * checkbox table from that pool's tools. The tools array, the toolSelected flags and the table
 * rows share one index order. When the print button is pressed, the ticks are copied into
 * toolSelected and the date range is built. Order status may then be updated for each ticked tool,
 * after which the report opens and the dialog closes. If no pool was chosen, printing just closes
 * the dialog.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.report.data.AReportParms;
import com.pelladex.report.data.ToolPlanReportOwnParms;
import com.pelladex.report.data.ToolPlanReportParms;
import com.pelladex.video.dialogs.OpenReportDialog;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ToolPlanReportDialog extends Dialog {
	// Data
	private Tool[] tools = null;
	/**
	 * Row i of the table shows tools[i], and its tick is copied into toolSelected[i] by
	 * setSelections; both arrays are null until a pool is selected.
	 */
	private boolean[] toolSelected = null;
	private Combo cToolPool = null;
	private DateTime dStartDate = null;
	private DateTime dDueDate = null;
	private Button bUpdateStatus = null;
	private Button bSelectAll = null;
	private Table dataTable = null;
	/**
	 * Supplies the initial date range and is handed on to the report parameters.
	 */
	private TaskFactory factory;
	
	// Db factories
	private OrderFactory orderFactory;
	private ToolPoolFactory toolPoolFactory;
	
	public ToolPlanReportDialog(Shell parentShell, TaskFactory factory, OrderFactory orderFactory, ToolPoolFactory toolPoolFactory) {
		super(parentShell);
		this.factory = factory;
		this.toolPoolFactory = toolPoolFactory;
		this.orderFactory = orderFactory;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Stampa piano macchina");
	}
	
	protected Control createDialogArea(Composite parent) {
		// Create layout
		parent.setLayout(new GridLayout(2, false));
		
		// Create components
		Label label = new Label(parent, SWT.NONE);
		label.setText("Reparto");
		
		cToolPool = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		// Each entry's ToolPool is stored under its index as a string key, which populateTable
		// reads back using the combo's selection index.
		loadToolPoolData(cToolPool);
		cToolPool.addListener(SWT.Selection,  new Listener() {
			public void handleEvent(Event event) {
				populateTable();
			}	
		});
		
		bSelectAll = new Button(parent, SWT.CHECK);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		bSelectAll.setLayoutData(gridData);
		bSelectAll.setText("Seleziona tutto");
		bSelectAll.addListener(SWT.Selection,  new Listener() {
			public void handleEvent(Event event) {
				// Get Table
				TableItem[] items = dataTable.getItems();
				
				// Iterate table and select items
				for (TableItem item : items) {
					// Pushes the master checkbox state onto every current row; ticking rows by
					// hand does not change the master checkbox.
					item.setChecked(bSelectAll.getSelection());
				}
			}	
		});
		// Starts ticked, so rows later created by populateTable also start ticked.
		bSelectAll.setSelection(true);
		
		dataTable = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		dataTable.setLinesVisible(true);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, true);
		gridData.heightHint = 200;
		gridData.horizontalSpan = 2;
		dataTable.setLayoutData(gridData);
		
		label = new Label(parent, SWT.NONE);
		label.setText("Da Data Inizio Produzione");
		
		dStartDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		label = new Label(parent, SWT.NONE);
		label.setText("A Data Inizio Produzione");
		dDueDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		LocalDateTime date = factory.getBaseDate();
		// SWT months are zero-based, so one is subtracted: a base date in March (month 3) is shown
		// as SWT month 2; the same is done for the due date below.
		dStartDate.setDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		date = factory.getDueDate();
		dDueDate.setDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		
		bUpdateStatus = new Button(parent, SWT.CHECK);
		bUpdateStatus.setText("Aggiornamento automatico stato ordini stampati");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		bUpdateStatus.setLayoutData(gridData);
		// Off by default, so printing leaves order status alone unless the user asks for it.
		bUpdateStatus.setSelection(false);
		
		return parent;
	}
	
	/**
	 * Adds one entry per tool pool in list order under the keys "0", "1", and so on; on an
	 * exception the entries added so far stay and an error dialog is shown.
	 */
	private void loadToolPoolData(Combo combo) {
		try {
			List<?> elements = toolPoolFactory.getElements(null);
			int i = 0;
			for (Iterator<?> it = elements.iterator(); it.hasNext();) {
				ToolPool tp = (ToolPool) it.next();
				combo.add(tp.getDescription());
				combo.setData(Integer.toString(i++), tp);
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(combo.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the table and both arrays first, so with no selection (index -1) tools stays null and
	 * okPressed only closes; otherwise each tool becomes a row ticked to match the select-all
	 * checkbox.
	 */
	private void populateTable() {
		dataTable.removeAll();
		tools = null;
		toolSelected = null;
		int i = 0;
		if ((i = cToolPool.getSelectionIndex()) < 0)
			return;
		
		// Load tools associated with tool pool
		loadTools((ToolPool) cToolPool.getData(Integer.toString(i)));
		
		// Create rows
		for (Tool tool : tools) {
			TableItem item = new TableItem(dataTable, SWT.NONE);
			item.setText(tool.getDescription());
			item.setChecked(bSelectAll.getSelection());
		}
	}

	/**
	 * Copies the pool's tools into a new array in list order; toolSelected gets the same length
	 * and stays all false until setSelections fills it.
	 */
	private void loadTools(ToolPool tp) {
		List<Tool> l = tp.getTools();
		tools = new Tool[l.size()];
		toolSelected = new boolean[l.size()];
		int i = 0;
		for (Tool tool : l) {
			tools[i++] = tool;
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "&Stampa", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// No pool was selected, so there is nothing to print.
		if (tools == null) {
			// Invoke superclass
			super.okPressed();
			return;
		}
		
		// Apply selections
		setSelections();
		
		// Compute from date
		LocalDateTime start = LocalDateTime.of(dStartDate.getYear(), dStartDate.getMonth() + 1, dStartDate.getDay(),
				0, 0, 0, 0);
		
		// Compute due date
		LocalDateTime due = LocalDateTime.of(LocalDate.of(dDueDate.getYear(), dDueDate.getMonth() + 1, dDueDate.getDay()), 
				LocalTime.MAX);
		
		// Compute list of tools
		List<Tool> toolList = new ArrayList<>();
		// start is midnight of the first chosen day and due is LocalTime.MAX on the last, so both
		// whole days are covered; one is added to SWT's zero-based month, so SWT month 0 becomes
		// January. Only ticked tools go into the list.
		for (int i = 0; i < tools.length; i++) {
			if (toolSelected[i])
				toolList.add(tools[i]);
		}
		
		// Update status if required to do so
		if (bUpdateStatus.getSelection())
			updateStatus(toolList, start, due);
		
		// Open report
		openReport(toolList, start, due);
		
		// Close dialog
		super.okPressed();
	}

	/**
	 * Runs after any status update in okPressed. The parameter class depends on
	 * PgmParameters.ERP_OWN_ORDERS, and both get the same tools, range and task factory. Errors
	 * show the exception message, or its toString when the message is null, and the dialog still
	 * closes afterwards.
	 */
	private void openReport(List<Tool> toolList, LocalDateTime start, LocalDateTime due) {
		try {
			// Prepare data layer
			AReportParms parms;
			if (PgmParameters.ERP_OWN_ORDERS)
				parms = new ToolPlanReportOwnParms(toolList, start, due, factory);
			else
				parms = new ToolPlanReportParms(toolList, start, due, factory);

			// Run the report
			new OpenReportDialog(getShell()).open(new AReportParms[]{parms});
		} catch (Exception e) {
			FocusMessageDialog.openError(getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * For each ticked tool, calls the order factory with the range, CONFIRMED and an array holding
	 * PLACED and PARTIAL_PLACED. The try wraps the whole loop, so an exception skips the remaining
	 * tools; it is shown in an error dialog and the report still opens.
	 */
	private void updateStatus(List<Tool> toolList, LocalDateTime start, LocalDateTime due) {
		try {
			for (Tool tool : toolList)
				orderFactory.updateOrderStatus(start, due, tool, OrderStatus.CONFIRMED,
						new OrderStatus[]{OrderStatus.PLACED, OrderStatus.PARTIAL_PLACED});
		} catch (Exception e) {
			FocusMessageDialog.openError(getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Relies on row i matching tools[i]; populateTable builds the rows and the arrays together, so
	 * their lengths agree.
	 */
	private void setSelections() {
		TableItem[] items = dataTable.getItems();
		for (int i = 0; i < items.length; i++)
			toolSelected[i] = items[i].getChecked();
	}
	
	@Override
	public int open() {
		return super.open();
	}
}
