package com.pelladex.video.dialogs;

import com.pelladex.report.data.AReportParms;
import com.pelladex.videosupport.FocusMessageDialog;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Mostra i report calcolati dai parametri (titolo, colonne, righe), uno per scheda se sono più d'uno, e permette di
 * salvarli in un file CSV.
 */
public class OpenReportDialog extends Dialog {

	private static final int SAVE_ID = IDialogConstants.CLIENT_ID + 1;

	private record Report(String title, String[] columns, List<String[]> rows) {
	}

	private final List<Report> reports = new ArrayList<>();
	private TabFolder folder;

	public OpenReportDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/**
	 * Calcola i report (le eccezioni passano al chiamante) e li mostra.
	 */
	public int open(AReportParms[] parms) throws Exception {
		reports.clear();
		for (AReportParms p : parms)
			reports.add(new Report(p.getTitle(), p.getColumns(), p.getRows()));
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(reports.size() == 1 ? reports.get(0).title() : "Stampe");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (reports.size() == 1) {
			fill(area, reports.get(0));
		} else {
			folder = new TabFolder(area, SWT.NONE);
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
		title.setText(r.title() + " (" + r.rows().size() + " righe)");
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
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
		createButton(parent, SAVE_ID, "Salva CSV", false);
		createButton(parent, IDialogConstants.OK_ID, "Chiudi", true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == SAVE_ID)
			saveCsv(reports.get(folder != null ? Math.max(folder.getSelectionIndex(), 0) : 0));
		else
			super.buttonPressed(buttonId);
	}

	private void saveCsv(Report r) {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setFilterExtensions(new String[] { "*.csv", "*.*" });
		fd.setFileName(r.title().replaceAll("[^\\p{L}\\p{N}]+", "_") + ".csv");
		fd.setOverwrite(true);
		String file = fd.open();
		if (file == null)
			return;
		try (Writer w = Files.newBufferedWriter(Path.of(file), StandardCharsets.UTF_8)) {
			w.write('\uFEFF'); // BOM: Excel riconosce l'UTF-8
			writeRow(w, r.columns());
			for (String[] row : r.rows())
				writeRow(w, row);
		} catch (IOException e) {
			e.printStackTrace();
			FocusMessageDialog.openError(getShell(), "Errore", "Impossibile salvare " + file + ": " + e.getMessage());
		}
	}

	/** separatore ';' (la virgola è il separatore decimale) */
	static void writeRow(Writer w, String[] row) throws IOException {
		for (int i = 0; i < row.length; i++) {
			String v = row[i] != null ? row[i] : "";
			if (v.contains(";") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
				v = '"' + v.replace("\"", "\"\"") + '"';
			w.write((i > 0 ? ";" : "") + v);
		}
		w.write("\r\n");
	}
}
