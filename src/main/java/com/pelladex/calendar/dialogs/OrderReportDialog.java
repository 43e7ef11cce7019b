/*
 * Asks for a due-date range and opens the order list report for it. The range defaults to the task
 * factory's base date through its due date, and those defaults are the only use of that factory.
 * The order factory is passed on to the report parameters. OK builds an OrderListReportParms from
 * the two dates and hands it to OpenReportDialog. If that fails, an error is shown and the dialog
 * stays open.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.exceptions.VelaException;
import com.pelladex.report.data.AReportParms;
import com.pelladex.report.data.OrderListReportParms;
import com.pelladex.video.dialogs.OpenReportDialog;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OrderReportDialog extends TitleAreaDialog {
	private DateTime dFromDue = null;
	private DateTime dToDue = null;
	private TaskFactory factory = null;
	private OrderFactory oFactory = null;
	
	public OrderReportDialog(Shell parentShell, TaskFactory factory, OrderFactory oFactory ) throws VelaException {
		super(parentShell);
		this.factory=factory;
		this.oFactory = oFactory;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("Lista ordini");

		parent.setLayout(new GridLayout(2, false));
		Label l = new Label(parent, SWT.NONE);
		l.setText("Da data scadenza");
		this.dFromDue = new DateTime(parent,SWT.DROP_DOWN | SWT.BORDER | SWT.DATE|SWT.LONG);
		LocalDateTime c=this.factory.getBaseDate();
		// DateTime months are zero-based, so the LocalDateTime month value is reduced by one here
		// and getDate adds it back.
		this.dFromDue.setDate(c.getYear(),c.getMonthValue()-1,c.getDayOfMonth());
		
		l = new Label(parent, SWT.NONE);
		l.setText("A data scadenza");
		this.dToDue = new DateTime(parent,SWT.DROP_DOWN | SWT.BORDER | SWT.DATE|SWT.LONG);
		// The upper bound starts at the task factory's due date, converted the same way as the
		// lower bound.
		c=this.factory.getDueDate();
		this.dToDue.setDate(c.getYear(),c.getMonthValue()-1,c.getDayOfMonth());
		return parent;
	}
	
	@Override
	protected void okPressed() {
		try{
			OrderListReportParms parms = new OrderListReportParms(this.getDate(this.dFromDue), this.getDate(this.dToDue),this.oFactory);
			// The report dialog receives a one-element parameter array holding this single report.
			new OpenReportDialog(this.getShell()).open(new AReportParms[]{parms});
		}catch(Exception ex){
			FocusMessageDialog.openError(this.getShell(), "Errore",
					ex.getMessage()!=null?ex.getMessage():ex.toString());
			ex.printStackTrace();
			// Returning before super.okPressed keeps the dialog open, so the user can change the
			// dates and try again.
			return;
		}
		super.okPressed();
	}
	
	private LocalDate getDate(DateTime date){
		// Adds 1 to the zero-based control month, so control month 0 becomes month 1.
		return LocalDate.of(date.getYear(),date.getMonth()+1, date.getDay());
	}
}
