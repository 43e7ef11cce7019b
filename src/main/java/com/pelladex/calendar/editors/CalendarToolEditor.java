/*
 * An Eclipse 4 part for setting the shifts of one machine (Tool) day by day. The user picks a tool
 * and a date range, loads a checkbox table with one row per day, checks rows and chooses up to
 * four shifts. createPartControl builds the header with buildHead and then the table with
 * buildBody. loadCalendar merges the default calendar with the tool's own entries, matched by
 * date, into the TmpProdCalendar rows held in input. forceShifts writes the chosen shifts to
 * CalendarFactory, optionally for the other tools of the same pool as well, and then reloads the
 * table.
 */
package com.pelladex.calendar.editors;

import com.pelladex.calendar.editors.support.TmpProdCalendar;
import com.pelladex.dbmodel.managers.CalendarFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VDBException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.FocusMessageDialog;
import com.pelladex.videosupport.editingsupport.SaveAction;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public class CalendarToolEditor extends APart {
	public static final String ID = "com.pelladex.calendartool.editor"; //$NON-NLS-1$

	@Inject
	MDirtyable dirty;
	@Inject
	ToolPoolFactory toolPoolFactory;
	@Inject
	CalendarFactory calFactory;

	private DateTime fromDate, toDate;
	private ComboViewer toolViewer, shift1Viewer, shift2Viewer, shift3Viewer, shift4Viewer;
	/**
	 * Combo control of the tool viewer, assigned in buildHead after the tool list is loaded. It
	 * receives focus and is the owner shell of most dialogs.
	 */
	private Control dftControl;
	/**
	 * Rows currently shown in the table; null until the first load, which the select-all listener
	 * checks for.
	 */
	private List<TmpProdCalendar> input;
	private CheckboxTableViewer table;
	/**
	 * Tool of the last successful load. forceShifts writes to this tool, not to whatever the combo
	 * shows now.
	 */
	private Tool tool;
	private Button allPool, selectAll;

	private void setDirty(boolean value) {
		dirty.setDirty(value);
	}

	@PostConstruct
	public void createPartControl(Composite parent, MPart part) {
		// Eight columns fit the first header row: label, tool combo, pool check, two label/date
		// pairs and the load button. The next row holds selectAll plus the shift box spanning 7,
		// and the table spans all 8.
		parent.setLayout(new GridLayout(8, false));
		buildHead(parent);
		buildBody(parent);
	}

	private void buildBody(Composite parent) {
		Composite tableArea = new Composite(parent, SWT.NONE);
		tableArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 8, 1));
		TableColumnLayout tl = new TableColumnLayout();
		tableArea.setLayout(tl);
		// SWT.CHECK gives every row a checkbox; forceShifts acts on checked rows, while SWT.SINGLE
		// only limits the highlighted selection.
		table = new CheckboxTableViewer(new Table(tableArea, SWT.CHECK | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION));
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		table.setContentProvider(ArrayContentProvider.getInstance());
		try {
			// Columns are built from TmpProdCalendar; a failure is shown to the user instead of
			// propagated, so the part still opens.
			ATableBuilder.get(table, null, null, TmpProdCalendar.class, null).init();
		} catch (Exception e) {
			showErrMsg(e, table.getTable().getShell());
		}
	}

	private void buildHead(Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		l.setText("Macchina da gestire");

		toolViewer = new ComboViewer(parent, SWT.READ_ONLY);
		toolViewer.setContentProvider(ArrayContentProvider.getInstance());
		toolViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Tool t)
					return t.getDescription();
				return super.getText(element);
			}
		});
		try {
			// If the tool list cannot be read the combo stays empty, and loadCalendar then refuses
			// to load.
			toolViewer.setInput(toolPoolFactory.getTools());
		} catch (VDBException e) {
			showErrMsg(e, dftControl);
			e.printStackTrace();
		}

		allPool = new Button(parent, SWT.CHECK);
		allPool.setText("Tutto il reparto");
		allPool.setToolTipText("Agisce su tutte le macchine del reparto");

		l = new Label(parent, SWT.NONE);
		l.setText("Da data");
		fromDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER | SWT.MEDIUM);
		l = new Label(parent, SWT.NONE);
		l.setText("A data");
		toDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER | SWT.MEDIUM);
		// The default end of the range is four weeks from now; fromDate keeps the widget's initial
		// date.
		LocalDateTime defaultToDate = LocalDateTime.now().plusWeeks(4);
		// SWT DateTime months are zero-based, so April (month value 4) is set as 3.
		toDate.setDate(defaultToDate.getYear(), defaultToDate.getMonthValue() - 1, defaultToDate.getDayOfMonth());

		dftControl = toolViewer.getControl();
		Button load = new Button(parent, SWT.PUSH);
		load.setText("Carica");
		load.setToolTipText("Carica il calendario del periodo");
		load.addListener(SWT.Selection, ls -> loadCalendar());

		selectAll = new Button(parent, SWT.CHECK);
		selectAll.setText("Seleziona tutto");
		selectAll.setToolTipText("Seleziona tutte le righe con almeno un turno attivo");

		Composite sc = new Composite(parent, SWT.BORDER);
		// Thirteen columns: four label, combo and clear-button triples make 12, plus the force
		// button.
		sc.setLayout(new GridLayout(13, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 7, 1));
		l = new Label(sc, SWT.NONE);
		l.setText("Turno 1");
		shift1Viewer = buildShiftToolViewer(sc);
		l = new Label(sc, SWT.NONE);
		l.setText("Turno 2");
		shift2Viewer = buildShiftToolViewer(sc);
		l = new Label(sc, SWT.NONE);
		l.setText("Turno 3");
		shift3Viewer = buildShiftToolViewer(sc);
		l = new Label(sc, SWT.NONE);
		l.setText("Turno 4");
		shift4Viewer = buildShiftToolViewer(sc);

		List<ProdShift> shifts = calFactory.getProdShifts();
		shift1Viewer.setInput(shifts);
		shift2Viewer.setInput(shifts);
		shift3Viewer.setInput(shifts);
		shift4Viewer.setInput(shifts);

		// The n-th combo is preselected with the n-th shift when the list is long enough; combos
		// left empty mean no shift in that slot.
		if (shifts.size() > 0)
			shift1Viewer.setSelection(new StructuredSelection(shifts.get(0)));
		if (shifts.size() > 1)
			shift2Viewer.setSelection(new StructuredSelection(shifts.get(1)));
		if (shifts.size() > 2)
			shift3Viewer.setSelection(new StructuredSelection(shifts.get(2)));
		if (shifts.size() > 3)
			shift4Viewer.setSelection(new StructuredSelection(shifts.get(3)));

		Button force = new Button(sc, SWT.PUSH);
		force.setText("Forza turni");
		force.setToolTipText("Forza i turni per le righe selezionate");
		force.addListener(SWT.Selection, s -> forceShifts());

		// Checking selects only rows with at least one shift; unchecking clears every row. Rows
		// are checked in the table, not in input.
		selectAll.addListener(SWT.Selection, s -> {
			if (input == null)
				return;
			if (selectAll.getSelection()) {
				for (TmpProdCalendar tmp : input) {
					if (tmp.getShift1() == null && tmp.getShift2() == null && tmp.getShift3() == null
							&& tmp.getShift4() == null)
						continue;
					table.setChecked(tmp, true);
				}
			} else {
				table.setAllChecked(false);
			}
		});
	}

	private void forceShifts() {
		try {
			// Only a notice with no way to cancel; the user cancels through the question that
			// follows.
			if (allPool.getSelection() && tool != null && tool.getPool() != null)
				MessageDialog.openInformation(dftControl.getShell(), "Attenzione",
						"E' stata selezionata l'opzione che propagherà le modifiche su tutto il reparto della macchina "
								+ tool.getPool().getDescription());
			if (!MessageDialog.openQuestion(dftControl.getShell(), "Procedere?",
					"Procedere all'impostazione dei turni per i giorni evidenziati?"))
				return;
			// Busy is set before the remaining checks, and the finally block restores idle on
			// every exit, early returns included.
			setBusy();
			List<TmpProdCalendar> values = Arrays.asList(table.getCheckedElements()).stream().map(o -> (TmpProdCalendar) o)
					.collect(Collectors.toList());
			if (values.size() == 0) {
				MessageDialog.openError(dftControl.getShell(), "Attenzione",
						"Non sono stati selezionati elementi su cui procedere");
				return;
			}

			ProdShift shift1 = getShiftSelection(shift1Viewer);
			ProdShift shift2 = getShiftSelection(shift2Viewer);
			ProdShift shift3 = getShiftSelection(shift3Viewer);
			ProdShift shift4 = getShiftSelection(shift4Viewer);
			// Keyed by date, so a second row with the same date would replace the first.
			Map<LocalDate, ProdCalendarTool> mappedValues = new HashMap<>();
			for (TmpProdCalendar tmp : values)
				mappedValues.put(tmp.getDate(), tmp.getProdCalendarTool());
			// For each other tool of the pool, the calendar over the same range is read and
			// reduced to the checked dates. A date with no entry for that tool maps to null.
			if (allPool.getSelection() && tool.getPool() != null) {
				for (Tool t : tool.getPool().getTools()) {
					// The loaded tool is skipped here and written once after the loop.
					if (t.equals(tool))
						continue;
					Map<LocalDate, ProdCalendarTool> datesTool = calFactory
							.getToolCalendar(t, buildDate(fromDate), buildDate(toDate)).stream()
							.collect(Collectors.toMap(v -> v.getKey().getDate(), v -> v));
					Map<LocalDate, ProdCalendarTool> otherToolValues = new HashMap<>();
					for (TmpProdCalendar tmp : values)
						otherToolValues.put(tmp.getDate(), datesTool.get(tmp.getDate()));
					// The array keeps slot order 1 to 4; a cleared combo passes null in its slot.
					calFactory.forceShifts(t, otherToolValues, new ProdShift[] { shift1, shift2, shift3, shift4 });
				}
			}

			calFactory.forceShifts(tool, mappedValues, new ProdShift[] { shift1, shift2, shift3, shift4 });
			// The reload reads the tool combo and the dates again, so it shows whatever they hold
			// now.
			loadCalendar();
		} catch (Exception e) {
			showErrMsg(e, dftControl);
			return;
		} finally {
			setIdle();
		}
	}

	/**
	 * An empty selection, for example after pressing the clear button, yields null, meaning no
	 * shift for that slot.
	 */
	private ProdShift getShiftSelection(ComboViewer viewer) {
		ISelection s = viewer.getSelection();
		if (s.isEmpty())
			return null;
		return (ProdShift) ((StructuredSelection) s).getFirstElement();
	}

	private ComboViewer buildShiftToolViewer(Composite sc) {
		ComboViewer viewer = new ComboViewer(sc, SWT.READ_ONLY);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ProdShift t)
					return t.getShift().toString();
				return super.getText(element);
			}
		});
		Button clr = new Button(sc, SWT.PUSH);
		clr.setText("\u232B");
		clr.setToolTipText("Pulisci");
		// Clearing the selection makes getShiftSelection return null for this slot.
		clr.addListener(SWT.Selection, s -> viewer.setSelection(new StructuredSelection()));
		return viewer;
	}

	private void loadCalendar() {
		// Nothing loads without a tool; focus goes to the combo so the user can pick one at once.
		if (toolViewer.getSelection().isEmpty()) {
			toolViewer.getControl().setFocus();
			FocusMessageDialog.openError(dftControl.getShell(), "Attenzione",
					"Occorre indicare la macchina su cui lavorare");
			return;
		}
		tool = (Tool) ((StructuredSelection) toolViewer.getSelection()).getFirstElement();
		// The default calendar decides the rows: one row per ProdCalendar day in the range, even
		// where the tool has no entry of its own.
		List<ProdCalendar> dates = calFactory.getDftCalendar(buildDate(fromDate), buildDate(toDate));

		List<ProdCalendarTool> datesTool = calFactory.getToolCalendar(
				tool, buildDate(fromDate),
				buildDate(toDate));

		Map<LocalDate, ProdCalendarTool> days = datesTool.stream()
				.collect(Collectors.toMap(k -> k.getKey().getDate(), v -> v));
		input = new ArrayList<>();
		for (ProdCalendar date : dates)
			input.add(new TmpProdCalendar(date, tool, days.get(date.getDate())));
		table.setInput(input);
		table.refresh();
		// Checks are cleared after each load, but the selectAll button keeps its state.
		table.setAllChecked(false);
	}

	private LocalDate buildDate(DateTime date) {
		// Converts back from SWT's zero-based month, so getMonth 2 becomes March.
		return LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDay());
	}

	@Focus
	public void setFocus() {
		dftControl.setFocus();
	}

	@Persist
	public SaveAction promptToSaveOnClose() {
		// The answer defaults to YES, so it stays YES if the dialog throws.
		SaveAction ans = SaveAction.YES;
		try {
			if (FocusMessageDialog.openQuestion(dftControl.getShell(), "Attenzione",
					"Procedere con il salvataggio del task?")) {
				ans = SaveAction.YES;
			} else {
				ans = SaveAction.NO;
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(dftControl.getShell(), "Errore in fase di salvataggio task", e.toString());
			e.printStackTrace();
		}
		// Dirty is cleared whatever the answer, and nothing is saved here; the returned SaveAction
		// tells the framework what to do.
		setDirty(false);
		return ans;
	}
}
