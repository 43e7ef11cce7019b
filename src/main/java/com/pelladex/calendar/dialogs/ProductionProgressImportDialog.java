/*
 * Prompts for the parameters of a production progress import and writes them into the DBParms
 * given to the constructor when OK is pressed. createDialogArea builds three controls: a start
 * date picker preset to yesterday, a checkbox that starts checked, and a due date and due time
 * picker pair that is enabled or disabled each time the checkbox is toggled. okPressed reads the
 * pickers and sets a start date at midnight, then sets either a due date-time or null. If building
 * a date fails, an error box appears and the dialog stays open. Callers read the results from the
 * same DBParms object after open returns.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDateTime;
import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ProductionProgressImportDialog extends TitleAreaDialog {

	private DateTime startDate = null;
	
	private Button forceProgressDue = null;
	
	private DateTime progressDueDate = null;
	
	private DateTime progressDueTime = null;
	
	private DBParms parms = null;
	
	public ProductionProgressImportDialog(Shell parentShell, DBParms parms) throws VelaException {
		super(parentShell);
		this.parms = parms;
	}

	@Override
	public int open() {
		// A minimized parent is restored first so the dialog opens over a visible window.
		if(this.getParentShell() != null && this.getParentShell().getMinimized())
			this.getParentShell().setMinimized(false);
		
		return super.open();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) { 
		this.setTitle("Richiesta parametri per importazione avanzamento di produzione");
		
		parent.setLayout(new GridLayout(2, false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Importare da data di avanzamento");
		
		// Default start date is yesterday
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls the month and year as needed, so on the first day of a month the
		// result is the last day of the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		
		this.startDate = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM);
		this.startDate.setYear(calendar.get(Calendar.YEAR));
		// Calendar.MONTH and the SWT DateTime month are both zero-based, so the value passes
		// unchanged; okPressed adds 1 when it builds a LocalDateTime.
		this.startDate.setMonth(calendar.get(Calendar.MONTH));
		this.startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		
		this.forceProgressDue = new Button(parent, SWT.CHECK);
		this.forceProgressDue.setText("Forzare fine caricamento a sistema degli avanzamenti");
		this.forceProgressDue.setToolTipText("Se impostato il ricalcolo della data di fine per i lavori in corso partir\u00e0 dalla data/ora qu\u00ec indicate sulla base del totale delle ore ancora da lavorare");
		// The checkbox starts checked, which matches the due date and time pickers, since they
		// start enabled.
		this.forceProgressDue.setSelection(true);
		// The checkbox spans both grid columns so it takes a row of its own and the label/picker
		// pairs after it stay aligned.
		this.forceProgressDue.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1));
		
		label = new Label(parent, SWT.NONE);
		label.setText("Data sino a cui sono stati caricati gli avanzamenti");
		this.progressDueDate = new DateTime(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.DATE | SWT.MEDIUM);
		
		label = new Label(parent, SWT.NONE);
		label.setText("Ora sino a cui sono stati caricati gli avanzamenti");
		this.progressDueTime = new DateTime(parent, SWT.BORDER | SWT.TIME | SWT.MEDIUM);
		// The time picker starts at 00:00:00, while progressDueDate keeps the widget's default
		// date, the current day.
		this.progressDueTime.setTime(0, 0, 0);
		
		this.forceProgressDue.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both due pickers follow the checkbox, but their values are read only when the
				// box is checked in okPressed.
				ProductionProgressImportDialog.this.progressDueDate.setEnabled(ProductionProgressImportDialog.this.forceProgressDue.getSelection());
				ProductionProgressImportDialog.this.progressDueTime.setEnabled(ProductionProgressImportDialog.this.forceProgressDue.getSelection());
			} 
			
		});	
		
		return parent;
	}
	
	@Override
	protected void okPressed() {
		try {
			// SWT months are 0-11 and java.time months are 1-12, hence the +1; a picker showing
			// March returns 2, which becomes month 3. The time of day is fixed at 00:00.
			this.parms.setStartDate(LocalDateTime.of(
					this.startDate.getYear(), 
					this.startDate.getMonth() + 1, 
					this.startDate.getDay(), 
					0, 0));
		
			if(this.forceProgressDue.getSelection()) {
				this.parms.setDueDate(LocalDateTime.of(
						this.progressDueDate.getYear(),
						this.progressDueDate.getMonth() + 1,
						this.progressDueDate.getDay(),
						this.progressDueTime.getHours(),
						this.progressDueTime.getMinutes(),
						this.progressDueTime.getSeconds()));
			} else {
				// An unchecked box stores null, replacing any due date already held in parms.
				this.parms.setDueDate(null);
			} 
		} catch(Exception e) {
			// Returning before super.okPressed keeps the dialog open so the values can be
			// corrected; the message falls back to toString when the exception has none.
			FocusMessageDialog.openError(this.getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
			e.printStackTrace();
			return;
		}
		
		super.okPressed();
	}

}
