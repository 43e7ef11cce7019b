/*
 * Reschedules production tasks for the tools of the tool pools the user ticks. The table lists
 * every tool pool when the dialog is built, in the same index order as toolPools and
 * toolPoolSelected. Callers use open(LocalDateTime), so that startDate is set before
 * createDialogArea fills the recalculation date from it. When the reschedule button is pressed,
 * the ticks are copied into toolPoolSelected. Each tool of each ticked pool is then rescheduled in
 * its own transaction from the chosen start date to a new base date and time, with the force and
 * shift options passed through.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ToolPoolRescheduleDialog extends Dialog {
	// Data
	private ToolPool[] toolPools = null;
	/**
	 * Parallel to the table rows: filled by populateTable, with toolPoolSelected then overwritten
	 * from the ticks by setSelections.
	 */
	private boolean[] toolPoolSelected = null;
	private Table dataTable = null;
	private Button bSelectAll = null;
	private Button bForce = null;
	private Button bUpdateShifts = null;
	/**
	 * Set only through open(LocalDateTime) and used to fill dStartDate.
	 */
	private LocalDateTime startDate = null;
	private DateTime dStartDate = null;
	private DateTime dBaseDate = null;
	private DateTime dBaseTime = null;
	
	// Db factories
	private TaskFactory factory;
	private ToolPoolFactory toolPoolFactory;
	
	public ToolPoolRescheduleDialog(Shell parentShell, TaskFactory factory, ToolPoolFactory toolPoolFactory) {
		super(parentShell);
		this.factory = factory;
		this.toolPoolFactory = toolPoolFactory;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Rischedulazione lavori sui reparti");
	}
	
	protected Control createDialogArea(Composite parent) {
		// Create layout
		parent.setLayout(new GridLayout(2, false));
		
		// Create components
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
					item.setChecked(bSelectAll.getSelection());
				}
			}	
		});
		// Set before the table is filled, so every row starts ticked.
		bSelectAll.setSelection(true);
		
		dataTable = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		dataTable.setLinesVisible(true);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, true);
		gridData.heightHint = 200;
		gridData.horizontalSpan = 2;
		dataTable.setLayoutData(gridData);
		// Has to come after the select-all setup, since each new row reads its tick from
		// bSelectAll.
		populateTable();
		
		bForce = new Button(parent, SWT.CHECK);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		bForce.setLayoutData(gridData);
		bForce.setText("Forzare risequenza lavori");
		
		bUpdateShifts = new Button(parent, SWT.CHECK);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		bUpdateShifts.setLayoutData(gridData);
		bUpdateShifts.setText("Forzare i turni dall'anagrafica");
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Ricalcolare da data inizio produzione");
		dStartDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		label = new Label(parent, SWT.NONE);
		label.setText("Nuova data base per la produzione");
		dBaseDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		label = new Label(parent, SWT.NONE);
		label.setText("Nuova ora base per la produzione");
		dBaseTime = new DateTime(parent, SWT.TIME | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		
		// startDate must already be set or this throws NullPointerException; one is subtracted for
		// SWT's zero-based months, so June (6) is shown as 5.
		dStartDate.setDate(startDate.getYear(), startDate.getMonthValue() - 1, startDate.getDayOfMonth());
		
		return parent;
	}
	
	/**
	 * If getElements throws, toolPools stays null and okPressed only closes the dialog after the
	 * error dialog.
	 */
	private void populateTable() {
		try {
			dataTable.removeAll();
			toolPools = null;
			toolPoolSelected = null;
			int i = 0;
			// Get tool pools
			List<?> l = toolPoolFactory.getElements(null);
			toolPools = new ToolPool[l.size()];
			toolPoolSelected = new boolean[l.size()];
			for (Iterator<?> it = l.iterator(); it.hasNext(); ) {
				ToolPool tp = (ToolPool) it.next();
				toolPools[i++] = tp;
				
				// Add row
				TableItem item = new TableItem(dataTable, SWT.NONE);
				item.setText(tp.getDescription());
				item.setChecked(bSelectAll.getSelection());
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "&Rischedula", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Reached when loading tool pools failed, leaving nothing to reschedule.
		if (toolPools == null) {
			super.okPressed();
			return;
		}
		
		// Apply selections
		setSelections();

		// No due date
		LocalDateTime due = null;

		// Compute from date
		LocalDateTime start = LocalDateTime.of(dStartDate.getYear(), dStartDate.getMonth() + 1, dStartDate.getDay(),
				0, 0, 0, 0);
		// Compute new base date
		LocalDateTime base = LocalDateTime.of(dBaseDate.getYear(), dBaseDate.getMonth() + 1, dBaseDate.getDay(),
							dBaseTime.getHours(), dBaseTime.getMinutes(), dBaseTime.getSeconds(), 0);
		
		// Reschedule the tasks of every tool in the selected pools
		TaskConstraint constraint = new TaskConstraint();
		// start is midnight of the chosen day, and base joins dBaseDate with dBaseTime's hours,
		// minutes and seconds; months get one added for SWT's zero base. due stays null. The same
		// TaskConstraint instance is passed to every call across all pools and tools.
		for (int i = 0; i < toolPools.length; i++) {
			if (toolPoolSelected[i]) {
				// A tool listed in two ticked pools is rescheduled once for each pool.
				for (Tool tool: toolPools[i].getTools())
					updateTasks(tool, start, base, due, constraint, bForce.getSelection(), bUpdateShifts.getSelection());
			}
		}
		
		// Call superclass
		super.okPressed();
	}

	/**
	 * Relies on row i matching toolPools[i], as both are built in the same loop.
	 */
	private void setSelections() {
		TableItem[] items = dataTable.getItems();
		for (int i = 0; i < items.length; i++)
			toolPoolSelected[i] = items[i].getChecked();
	}

	/**
	 * Each tool gets its own transaction: startTransaction, rescheduleTasks with null as the fifth
	 * argument, then endTransaction with false. A failure shows an error for this tool only, and
	 * the loop in okPressed carries on with the next one.
	 */
	private void updateTasks(Tool tool, LocalDateTime start, LocalDateTime base, LocalDateTime due, 
		TaskConstraint tc, boolean force, boolean forceShifts) {
		Context context = null;
		try {
			context = factory.startTransaction();
			factory.rescheduleTasks(context, tool, start, base, null, due, tc, force, forceShifts);
			factory.endTransaction(context, false);
		} catch (Exception e) {
			// On failure endTransaction is called with true and any exception it raises is
			// dropped, so the original error is the one shown; context is still null if
			// startTransaction itself threw.
			try { factory.endTransaction(context, true);} catch(Exception e1) {}
			FocusMessageDialog.openError(getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores startDate before super.open() builds the dialog area that reads it; the inherited
	 * open() would leave it null.
	 */
	public int open(LocalDateTime startDate) {
		this.startDate = startDate;
		return super.open();
	}
}
