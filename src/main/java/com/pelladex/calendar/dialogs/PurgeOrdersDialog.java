/*
 * Asks for the due date up to which orders are purged and exposes it through getDateLimit once OK
 * succeeds. The picker is preset to the same day and month two years back. okPressed converts the
 * picker value to a LocalDate; if that throws, it shows an error and keeps the dialog open.
 * dateLimit stays null after a cancel, so callers check the open result before using it.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDate;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PurgeOrdersDialog extends TitleAreaDialog {
	
	private DateTime dLimitDate = null;
	
	private LocalDate dateLimit = null;

	public PurgeOrdersDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("Richiesta data eliminazione");
		
		parent.setLayout(new GridLayout(2, false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Data scadenza sino a cui eliminare gli ordini");
		
		this.dLimitDate = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM);
		label = new Label(parent, SWT.NONE);
		
		// Default limit is today two years ago
		Calendar calendar = Calendar.getInstance();
		// Only the year is lowered while the month and day are kept, so day 15 of month 5 in year
		// Y becomes day 15 of month 5 in year Y-2.
		this.dLimitDate.setYear(calendar.get(Calendar.YEAR) - 2);
		// Calendar.MONTH is zero-based like the SWT picker, so no conversion is needed here,
		// unlike okPressed, which adds 1.
		this.dLimitDate.setMonth(calendar.get(Calendar.MONTH));
		this.dLimitDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		
		return parent;
	}
	
	@Override
	protected void okPressed() {
		try {
			// The +1 maps the picker's 0-11 month to LocalDate's 1-12; a failure in LocalDate.of
			// is reported and dateLimit keeps its previous value.
			this.dateLimit = LocalDate.of(
					this.dLimitDate.getYear(),
					this.dLimitDate.getMonth() + 1,
					this.dLimitDate.getDay());
		} catch(Exception e) {
			FocusMessageDialog.openError(this.getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
			e.printStackTrace();
			return;
		} 
		
		super.okPressed();
	}
	
	public LocalDate getDateLimit() {
		return this.dateLimit;
	}
}
