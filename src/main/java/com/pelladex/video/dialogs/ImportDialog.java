/*
 * Shows one checkbox per import type plus a select-all box. When confirmed with OK, it copies the
 * check states into a flag array parallel to the types passed in. The flags keep their last
 * confirmed values, so reopening the same dialog starts from them, and cancelling leaves them
 * untouched.
 */
package com.pelladex.video.dialogs;

import com.pelladex.dbmodel.enums.ImportType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Scelta dei dati da importare: una casella per tipo di importazione.
 */
public class ImportDialog extends Dialog {

	private final ImportType[] imports;
	/**
	 * Every flag starts false and is written only in okPressed.
	 */
	private final boolean[] selected;
	private Button[] checks;
	private Button selectAll;

	public ImportDialog(Shell parent, ImportType[] imports) {
		super(parent);
		this.imports = imports;
		this.selected = new boolean[imports.length];
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Importazione dati");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.NONE).setText("Dati da importare:");
		checks = new Button[imports.length];
		for (int i = 0; i < imports.length; i++) {
			checks[i] = new Button(area, SWT.CHECK);
			checks[i].setText(imports[i].toString());
			// Preselects each box from the last confirmation, so all boxes are unchecked on the
			// first open.
			checks[i].setSelection(selected[i]);
			// Each toggle recomputes select-all: unchecking any box clears it, and checking the
			// last unchecked one sets it.
			checks[i].addListener(SWT.Selection, e -> updateSelectAll());
		}
		Label sep = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		selectAll = new Button(area, SWT.CHECK);
		selectAll.setText("Seleziona tutto");
		// SWT's setSelection does not fire Selection events, so setting the boxes here does not
		// call updateSelectAll once per box.
		selectAll.addListener(SWT.Selection, e -> {
			for (Button b : checks)
				b.setSelection(selectAll.getSelection());
		});
		// Must run after selectAll is created, because updateSelectAll writes to it.
		updateSelectAll();
		return area;
	}

	private void updateSelectAll() {
		// With no import types the select-all box stays unchecked instead of being vacuously true.
		boolean all = checks.length > 0;
		for (Button b : checks)
			all &= b.getSelection();
		selectAll.setSelection(all);
	}

	@Override
	protected void okPressed() {
		for (int i = 0; i < checks.length; i++)
			selected[i] = checks[i].getSelection();
		super.okPressed();
	}

	/** Parallelo all'array passato al costruttore; valorizzato alla conferma */
	public boolean[] getImportSelected() {
		return selected;
	}
}
