/*
 * Displays reports that are already computed. open(parms) evaluates each parameter object into a
 * Report record, then opens the dialog, whose shell title and contents are built from that list. A
 * single report fills the area directly, while several get one tab each. The list must be filled
 * before the JFace open, because configureShell and createDialogArea read it during that call.
 */
package com.pelladex.video.dialogs;

import com.pelladex.report.data.AReportParms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Mostra i report calcolati dai parametri (titolo, colonne, righe), uno per scheda se sono più d'uno.
 */
public class OpenReportDialog extends Dialog {

	/**
	 * Holds the evaluated title, headers and rows, so the parameters are not queried again while
	 * the widgets are built.
	 */
	private record Report(String title, String[] columns, List<String[]> rows) {
	}

	private final List<Report> reports = new ArrayList<>();

	public OpenReportDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Calcola i report (le eccezioni passano al chiamante) e li mostra.
	 */
	public int open(AReportParms[] parms) throws Exception {
		// Clearing lets one dialog be reopened with new reports. If a getRows call throws, the
		// dialog is not opened and the list keeps only the reports computed before it.
		reports.clear();
		for (AReportParms p : parms)
			reports.add(new Report(p.getTitle(), p.getColumns(), p.getRows()));
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Several reports, or none, give the title "Stampe".
		shell.setText(reports.size() == 1 ? reports.get(0).title() : "Stampe");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// With zero reports the else branch runs and shows an empty tab folder.
		if (reports.size() == 1) {
			fill(area, reports.get(0));
		} else {
			TabFolder folder = new TabFolder(area, SWT.NONE);
			folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			for (Report r : reports) {
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(r.title());
				Composite c = new Composite(folder, SWT.NONE);
				c.setLayout(new GridLayout(1, false));
				fill(c, r);
				item.setControl(c);
			}
		}
		return area;
	}

	private void fill(Composite parent, Report r) {
		Label title = new Label(parent, SWT.NONE);
		// For example, "Lista ordini dal ... (12 righe)".
		title.setText(r.title() + " (" + r.rows().size() + " righe)");
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// These hints set the initial table size of 900 by 450 pixels. The FILL grab lets the
		// table grow when the dialog is resized.
		gd.widthHint = 900;
		gd.heightHint = 450;
		table.setLayoutData(gd);
		for (String c : r.columns())
			new TableColumn(table, SWT.NONE).setText(c);
		for (String[] row : r.rows())
			new TableItem(table, SWT.NONE).setText(nonNull(row));
		for (TableColumn c : table.getColumns())
			c.pack();
	}

	private static String[] nonNull(String[] row) {
		String[] r = new String[row.length];
		for (int i = 0; i < row.length; i++)
			r[i] = row[i] != null ? row[i] : "";
		return r;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Offers a single "Chiudi" button with the OK id and no cancel button.
		createButton(parent, IDialogConstants.OK_ID, "Chiudi", true);
	}
}
