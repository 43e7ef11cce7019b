/*
 * Asks for a range of due dates and opens the report dialog for the work-in-progress list over
 * that range. The two date pickers start from the task factory's base date and due date. On OK,
 * the chosen dates are passed with the order factory into a WipListReportParms, which is handed to
 * OpenReportDialog.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.exceptions.VelaException;
import com.pelladex.report.data.AReportParms;
import com.pelladex.report.data.WipListReportParms;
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

public class WipReportDialog extends TitleAreaDialog {
	private DateTime dFromDue = null;
	private DateTime dToDue = null;
	private TaskFactory factory = null;
	private OrderFactory oFactory = null;
		
	public WipReportDialog(Shell parentShell, TaskFactory factory, OrderFactory oFactory)
		throws VelaException {
		super(parentShell);
		this.factory = factory;
		this.oFactory = oFactory;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected Control createDialogArea(Composite parent) {
		
		setTitle("Lista semilavorati");
		parent.setLayout(new GridLayout(2, false));
		Label l = new Label(parent, SWT.NONE);
		l.setText("Da data scadenza");
		dFromDue = new DateTime(parent, SWT.DATE | SWT.LONG | SWT.DROP_DOWN | SWT.BORDER);
		// Only the date part of the factory's base date is shown. The minus 1 converts to SWT's
		// zero-based months.
		LocalDateTime c = factory.getBaseDate();
		dFromDue.setDate(c.getYear(), c.getMonthValue() - 1, c.getDayOfMonth());
		l = new Label(parent, SWT.NONE);
		l.setText("A data scadenza");
		dToDue = new DateTime(parent, SWT.DATE | SWT.LONG | SWT.DROP_DOWN | SWT.BORDER);
		c = factory.getDueDate();
		dToDue.setDate(c.getYear(), c.getMonthValue() - 1, c.getDayOfMonth());
		return parent;
	}
	
	@Override
	protected void okPressed() {
		try {
			// Any exception while building the parameters or opening the report is shown, using
			// its message or, if that is null, its toString. The early return keeps this dialog
			// open.
			WipListReportParms parms = new WipListReportParms(getDate(dFromDue), getDate(dToDue), oFactory);
			new OpenReportDialog(getShell()).open(new AReportParms [] {parms});
		} catch (Exception e) {
			FocusMessageDialog.openError(
					getShell(), "Errore",
					e.getMessage() != null ? e.getMessage() : e.toString()
				);
			e.printStackTrace();
			return;
		}
		super.okPressed();
	}

	/**
	 * Adds 1 to SWT's zero-based month, so a picker showing March (getMonth() 2) gives month 3.
	 */
	private LocalDate getDate(DateTime d) {
		return LocalDate.of(d.getYear(), d.getMonth() + 1, d.getDay());
	}

}
