/*
 * Shows a modal title-area dialog with one multi-line text field, pre-filled with the initial
 * note. Pressing OK copies the edited text back into the note. Cancel leaves the initial value in
 * place, so getNote returns either the starting text or the confirmed edit.
 */
package com.pelladex.calendar.editors.support;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog di gestione annotazioni a video
 */
public class AnnotationDialog extends TitleAreaDialog {
	
	/**
	 * Holds the initial text until OK is pressed, then the edited text. A null initial value stays
	 * null if the user cancels.
	 */
	private String note = null;
	private Text text = null;
	
	/**
	 * Costruttore globale
	 * @param parentShell passante
	 * @param initialText da testo della nota
	 */
	public AnnotationDialog(Shell parentShell, String initialText) {
		super(parentShell);
		note = initialText;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Wraps the content in its own two-column grid, so the label sits top-left beside a text
		// field that grows in both directions.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parent.setLayout(new GridLayout(2, false));
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText("Annotazione");
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		lbl.setLayoutData(gd);
		
		text = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI); 
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 250;
		gd.widthHint = 350;
		text.setLayoutData(gd);
		
		// A null initial note leaves the field empty rather than calling setText with null.
		if(note != null)
			text.setText(note);
		
		return parent;
	}
	
	@Override
	protected void okPressed() {
		// The text is read before super.okPressed(), because that call closes the dialog and
		// disposes the Text widget.
		note = text.getText();
		super.okPressed();
	}
	
	@Override
	public void create() {
		// Title and message are set only after super.create(), since the title area they write to
		// is built there.
		super.create();
		setTitle("Gestione annotazioni");
		setMessage("Inserire le annotazioni dell'apposito campo", IMessageProvider.INFORMATION);
	}
	
	/**
	 * Ritorna gli appunti di annotazione
	 * @return stringa annotazioni
	 */
	public String getNote() { return note; }
	
}
