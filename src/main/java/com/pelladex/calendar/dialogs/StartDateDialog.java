/*
 * Edits the base date-time held by a TaskFactory, used as the start of the work plan. The date and
 * time pickers are loaded from getBaseDate when the dialog area is built. okPressed writes the
 * edited values back through setBaseDate, replacing every field from year to second and zeroing
 * nanoseconds. If building the new value throws, an error is shown and the dialog stays open, and
 * the factory keeps its previous value.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class StartDateDialog extends TitleAreaDialog {

	private DateTime startDate = null;
	
	private DateTime startTime = null;
	
	private TaskFactory factory = null;
	
	public StartDateDialog(Shell parentShell, TaskFactory factory) throws VelaException {
		super(parentShell);
		
		this.factory = factory;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) { 
		this.setTitle("Impostazione data iniziale piano di lavoro");
		
		parent.setLayout(new GridLayout(2, false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Data inizio piano di lavoro");
		
		this.startDate = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM);
		
		label = new Label(parent, SWT.NONE);
		label.setText("Ora inizio piano di lavoro");
		
		this.startTime = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.TIME | SWT.MEDIUM);
		
		this.startDate.setYear(this.factory.getBaseDate().getYear());
		// getMonthValue is 1-12 while the picker expects 0-11, hence the -1; March (3) is set as
		// 2.
		this.startDate.setMonth(this.factory.getBaseDate().getMonthValue() - 1);
		this.startDate.setDay(this.factory.getBaseDate().getDayOfMonth());
		
		// Hour, minute and second are copied into the time picker; sub-second precision of the
		// base date is not shown.
		this.startTime.setHours(this.factory.getBaseDate().getHour());
		this.startTime.setMinutes(this.factory.getBaseDate().getMinute());
		this.startTime.setSeconds(this.factory.getBaseDate().getSecond());
		
		return parent;
	}

	@Override
	protected void okPressed() {
		try {
			// The with calls run in order on the current base date; withMonth clamps an
			// out-of-range day (31 becomes 30 when moving into April) before withDayOfMonth sets
			// the picked day, so the sequence ends on the picked date.
			this.factory.setBaseDate(this.factory.getBaseDate()
					.withYear(this.startDate.getYear()) 
					.withMonth(this.startDate.getMonth() + 1)
					.withDayOfMonth(this.startDate.getDay())
					.withHour(this.startTime.getHours())
					.withMinute(this.startTime.getMinutes())
					.withSecond(this.startTime.getSeconds())
					.withNano(0)); 
		} catch(Exception e) {
			FocusMessageDialog.openError(this.getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
			e.printStackTrace();
			return;
		}
		
		super.okPressed();
	}
}
