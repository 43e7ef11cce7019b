/*
 * Asks for a single new due date and keeps it as a LocalDate once the user confirms.
 * createDialogArea places one date picker, okPressed converts its value, and getNewDate returns
 * it; the value stays null after a cancel or close, so callers check the open return code or test
 * for null.
 */
package com.pelladex.calendar.dialogs;

import java.time.LocalDate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProposedOrderRescheduleDialog extends Dialog {
	
	private DateTime dNewDate = null;
	
	private LocalDate newDate = null;

	public ProposedOrderRescheduleDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Rischedulazione proposte");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Nuova data scadenza");
		
		// No initial value is set, so the picker shows the widget's default, the current date.
		this.dNewDate = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM);
		
		return parent;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The & makes R the keyboard mnemonic of the confirm button.
		createButton(parent, IDialogConstants.OK_ID, "&Rischedula", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		// The +1 converts SWT's zero-based month to java.time's 1-12 range; here a conversion
		// error is not caught.
		this.newDate = LocalDate.of(
				this.dNewDate.getYear(),
				this.dNewDate.getMonth() + 1,
				this.dNewDate.getDay());
		
		super.okPressed();
	}
	
	public LocalDate getNewDate() {
		return this.newDate;
	}

}
