/*
 * Collects export options into the DBParms passed in: a start date, a bill-update flag and the
 * tool pools whose orders should be exported. The table lists every pool from ToolPoolFactory as a
 * checkable row, kept in step with the pools array by index. A select-all box checks or unchecks
 * every row. The dialog exports nothing itself; okPressed only fills parms, and the dialog stays
 * open if that fails.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

public class ExportDialog extends TitleAreaDialog {
	private DateTime startDate = null;
	private TaskFactory factory = null;
	private ToolPoolFactory toolPoolFactory = null;
	private DBParms parms = null;
	private Button bSelectAll = null;
	private Button bBillUpdate = null;
	private Table dataTable = null;
	/**
	 * Holds the pools in the same order as the table rows, so row i maps to pools[i]. It stays
	 * null when there are no pools or loading fails.
	 */
	private ToolPool[] pools = null;
	
	public ExportDialog(Shell parentShell, DBParms parms, TaskFactory factory, ToolPoolFactory toolPoolFactory) throws VelaException {
		super(parentShell);
		this.parms=parms;
		this.factory=factory;
		this.toolPoolFactory = toolPoolFactory;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("Conferma esportazione ordini");
		parent.setLayout(new GridLayout(2, false));
		Label l = new Label(parent, SWT.NONE);
		l.setText("Da data di fine produzione");
		this.startDate = new DateTime(parent,SWT.DROP_DOWN | SWT.BORDER | SWT.DATE | SWT.MEDIUM);
		// The date starts at the factory's base date, with its 1 to 12 month shifted to the
		// zero-based DateTime month.
		this.startDate.setYear(this.factory.getBaseDate().getYear());
		this.startDate.setMonth(this.factory.getBaseDate().getMonthValue()-1);
		this.startDate.setDay(this.factory.getBaseDate().getDayOfMonth());
		
		// An empty label fills the first grid column so the check box sits beside it, under the
		// date control.
		l = new Label(parent, SWT.NONE);
		this.bBillUpdate = new Button(parent, SWT.CHECK);
		this.bBillUpdate.setText("Aggiorna distinte base ordini");
		this.bBillUpdate.setToolTipText(
				"Aggiorna le distinte base di tutti gli ordini inclusi nella "+
						"selezione non ancora confermati e con distinta non modificata "+
						"in emissione dell'ordine stesso");

		l = new Label(parent, SWT.NONE);
		l.setText("Esportare solo gli ordini con lavorazioni nei reparti:");
		l.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		this.bSelectAll = new Button(parent, SWT.CHECK);
		GridData gd = new GridData();
		gd.horizontalSpan=2;
		this.bSelectAll.setLayoutData(gd);
		this.bSelectAll.setText("Seleziona tutto");
		this.bSelectAll.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Every row follows the select-all box's new state, which overwrites any choices
				// made row by row.
				for(TableItem item: ExportDialog.this.dataTable.getItems()) {
					item.setChecked(ExportDialog.this.bSelectAll.getSelection());
				}
			}
		});
		// This is set before populateDataTable, which reads this state, so all rows start checked.
		this.bSelectAll.setSelection(true);
		this.dataTable=new Table(parent,SWT.BORDER|SWT.V_SCROLL|SWT.CHECK);
		this.dataTable.setLinesVisible(true);
		gd = new GridData(SWT.FILL, SWT.NONE, true, true);
		gd.heightHint=200;
		gd.horizontalSpan=2;
		this.dataTable.setLayoutData(gd);
		this.populateDataTable(this.dataTable);
		return parent;
	}
	
	private void populateDataTable(Table table) {
		try{
			this.pools=null;
			boolean checked = this.bSelectAll.getSelection();
			List<?> elements = this.toolPoolFactory.getElements(null);
			// With no pools, the table stays empty and pools stays null.
			if(elements.size()==0)return;
			this.pools = new ToolPool[elements.size()];
			for(int i=0;i<this.pools.length; i++){
				this.pools[i]=(ToolPool) elements.get(i);
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(this.pools[i].getDescription());
				item.setChecked(checked);
			}
		}catch(Exception ex){
			// A loading error is reported, and the table keeps whatever rows were added before it.
			FocusMessageDialog.openError(table.getShell(), "Errore!", ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void okPressed() {
		try{
			// The start date is taken at midnight. getMonth is zero-based, hence the +1, so
			// control month 2 becomes month 3 in the LocalDateTime.
			this.parms.setStartDate(LocalDateTime.of(this.startDate.getYear(), this.startDate.getMonth()+1, this.startDate.getDay(),0,0));
			this.parms.setBillUpdate(this.bBillUpdate.getSelection());
			this.parms.setPools(this.getSelectedPools());
		}catch(Exception ex){
			FocusMessageDialog.openError(this.getShell(), "Errore",ex.getMessage()!=null?ex.getMessage():ex.toString());
			ex.printStackTrace();
			return;
		}
		super.okPressed();
	}
	// null when every pool is checked
	private List<ToolPool> getSelectedPools() {
		// all stays true until a row is found unchecked.
		boolean all=true;
		List<ToolPool> selected = new ArrayList<ToolPool>();
		TableItem[] items= this.dataTable.getItems();
		// With an empty table the loop never runs, all stays true and null is returned as well.
		// Otherwise a single unchecked row makes the method return only the checked pools.
		for(int i=0; i<items.length; i++) {
			if(items[i].getChecked()) selected.add(this.pools[i]);
			else all = false;
		}
		if(all) {
			return null;
		}
		return selected;
	}
}
