/*
 * Collects the parameters for rescheduling the tasks of one tool and passes them to the task
 * factory inside a single transaction. Callers must use open(Tool, LocalDateTime), because
 * createDialogArea reads the tool and the start date as soon as the window is built. The "update
 * shifts" checkbox enables or disables the four shift rows, the due date and the weekday
 * checkboxes. On OK, the widget values are turned into LocalDateTime values, an optional shift
 * list and a TaskConstraint, and then rescheduleTasks is called.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ToolRescheduleDialog extends Dialog {
	/**
	 * Set by open(Tool, LocalDateTime) before the dialog is built; its description and shifts fill
	 * the dialog.
	 */
	private Tool tool = null;
	private LocalDateTime startDate = null;
	private DateTime dStartDate = null;
	private DateTime dBaseDate = null;
	private DateTime dBaseTime = null;
	private Button bForce = null;
	private Button bUpdateShifts = null;
	/**
	 * Kept in step with shiftHours by index: row i pairs a start time with a working-hours text.
	 * Both arrays are allocated by buildShifts(Composite) with four rows each.
	 */
	private DateTime[] shiftTime = null;
	private DateTime dDueDate = null;
	private Button bSun = null;
	private Button bMon = null;
	private Button bTue = null;
	private Button bWed = null;
	private Button bThu = null;
	private Button bFri = null;
	private Button bSat = null;
	private Text[] shiftHours = null;
	private TaskFactory factory;

	public ToolRescheduleDialog(Shell parentShell, TaskFactory factory) {
		super(parentShell);
		this.factory = factory;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Rischedulazione lavori su linea");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		Label l= new Label(parent, SWT.NONE);
		l.setText("Linea");
		l= new Label(parent, SWT.BORDER);
		l.setText(tool.getDescription());
		l= new Label(parent, SWT.NONE);
		l.setText("Ricalcolare da data inizio produzione");
		dStartDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		l= new Label(parent, SWT.NONE);
		l.setText("Nuova data base per la produzione");
		dBaseDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		l= new Label(parent, SWT.NONE);
		l.setText("Nuova ora base per la produzione");
		dBaseTime = new DateTime(parent, SWT.TIME | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		// SWT DateTime months are zero-based, so March (getMonthValue() 3) is passed as 2;
		// okPressed adds the 1 back.
		dStartDate.setDate(startDate.getYear(), startDate.getMonthValue() - 1, startDate.getDayOfMonth());
		bForce = new Button(parent, SWT.CHECK);
		bForce.setText("Forzare risequenza dei lavori");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		bForce.setLayoutData(gd);
		bUpdateShifts = new Button(parent, SWT.CHECK);
		bUpdateShifts.setText("Aggiornare i turni lavorativi");
		gd = new GridData();
		gd.horizontalSpan = 2;
		bUpdateShifts.setLayoutData(gd);
		// The listener refers to dDueDate and the weekday buttons, which are created further down.
		// This works because it can only fire after createDialogArea has returned.
		bUpdateShifts.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				boolean sel = bUpdateShifts.getSelection();
				if (shiftTime != null) {
					for (DateTime dt : shiftTime) {
						dt.setEnabled(sel);
					}
				}
				if (shiftHours != null) {
					for (Text t : shiftHours) {
						t.setEnabled(sel);
					}
				}
				dDueDate.setEnabled(sel);
				bSun.setEnabled(sel);
				bMon.setEnabled(sel);
				bTue.setEnabled(sel);
				bWed.setEnabled(sel);
				bThu.setEnabled(sel);
				bFri.setEnabled(sel);
				bSat.setEnabled(sel);
			}
		});
		// Must run before loadShifts, which writes into the arrays this call allocates.
		buildShifts(parent);
		loadShifts();
		l = new Label(parent, SWT.NONE);
		l.setText("data sino a cui aggiornare");
		dDueDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		// The due date starts equal to the start date and stays disabled until "update shifts" is
		// checked.
		dDueDate.setDate(startDate.getYear(), startDate.getMonthValue() - 1, startDate.getDayOfMonth());
		dDueDate.setEnabled(false);
		l = new Label(parent, SWT.NONE);
		l.setText("GG della settimana da forzare lavorativi");
		Composite c = new Composite(parent, SWT.BORDER);
		c.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		c.setLayout(new GridLayout(7, true));
		bSun = new Button(c, SWT.CHECK);
		bMon = new Button(c, SWT.CHECK);
		bTue = new Button(c, SWT.CHECK);
		bWed = new Button(c, SWT.CHECK);
		bThu = new Button(c, SWT.CHECK);
		bFri = new Button(c, SWT.CHECK);
		bSat = new Button(c, SWT.CHECK);
		bSun.setEnabled(false);
		bMon.setEnabled(false);
		bTue.setEnabled(false);
		bWed.setEnabled(false);
		bThu.setEnabled(false);
		bFri.setEnabled(false);
		bSat.setEnabled(false);
		bSun.setText("Dom");
		bMon.setText("Lun");
		bTue.setText("Mar");
		bWed.setText("Mer");
		bThu.setText("Gio");
		bFri.setText("Ven");
		bSat.setText("Sab");
		return parent;
	}
	
	/**
	 * Clears every row to a start time of 00:00:00 and a formatted zero hours. It then fills rows
	 * from the tool's shifts, up to whichever is smaller: four or the shift count. Extra shifts
	 * are not shown, and rows without a shift stay at zero.
	 */
	private void loadShifts() {
		// inizializzo shifts a vuoto:
		for (int i = 0; i < shiftTime.length; i++) {
			shiftTime[i].setTime(0, 0, 0);
			shiftHours[i].setText(AppDefaults.SPC_TIME_FORMATTER.format(0L, false));
		}
		List<TimeSpan> shifts = tool.getShifts();
		if (shifts == null) {
			return;
		}
		for (int i = 0; (i < shiftTime.length) && (i < shifts.size()); i++) {
			TimeSpan ts = shifts.get(i);
			// A span that is not a SHIFT throws while the dialog area is being built, so the
			// dialog does not open normally.
			if (ts.getType() != SpanType.SHIFT) {
				throw new RuntimeException("Trovato tipo di turno non valido");
			}
			shiftTime[i].setTime(ts.getStartTime().getHour(), ts.getStartTime().getMinute(), ts.getStartTime().getSecond());
			shiftHours[i].setText(AppDefaults.SPC_TIME_FORMATTER.format(ts.getShiftTime(), false));
		}
		
	}

	/**
	 * Builds four rows, each laid out as five grid cells: title, label, start-time picker, label,
	 * hours text. All inputs start disabled.
	 */
	private void buildShifts(Composite parent) {
		Composite c = new Composite(parent, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		c.setLayoutData(gd);
		c.setLayout(new GridLayout(5, false));
		shiftTime = new DateTime[4];
		shiftHours = new Text[4];
		for (int i = 0; i < shiftTime.length; i++) {
			Label l = new Label(c, SWT.NONE);
			l.setText("Turno " + (i + 1));
			l = new Label(c, SWT.NONE);
			l.setText("Ora di inizio");
			shiftTime[i] = new DateTime(c, SWT.TIME | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
			shiftTime[i].setEnabled(false);
			l = new Label(c, SWT.NONE);
			l.setText("Ore lavorative");
			shiftHours[i] = new Text(c, SWT.BORDER);
			shiftHours[i].setEnabled(false);
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, "&Rischedula", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		List<TimeSpan> shifts = null;
		LocalDateTime due = null;
		if (bUpdateShifts.getSelection()) {
			// creo i turni:
			if ((shifts = buildShifts()) == null) {
				return;
			}
			// LocalTime.MAX makes the due date include the whole chosen day, up to
			// 23:59:59.999999999.
			due = LocalDateTime.of(LocalDate.of(dDueDate.getYear(), dDueDate.getMonth() + 1, dDueDate.getDay()), LocalTime.MAX);
		}
		// Only the date is taken for the start; the time is fixed at midnight. The base combines
		// the separate date and time pickers.
		LocalDateTime start = LocalDateTime.of(dStartDate.getYear(), dStartDate.getMonth() + 1, dStartDate.getDay(), 0, 0, 0, 0);
		LocalDateTime base = LocalDateTime.of(dBaseDate.getYear(), dBaseDate.getMonth() + 1, dBaseDate.getDay(), dBaseTime.getHours(), dBaseTime.getMinutes(), dBaseTime.getSeconds(), 0);
		TaskConstraint tc = new TaskConstraint();
		// The weekday flags are read whether or not "update shifts" is checked.
		tc.setForceSun(bSun.getSelection());
		tc.setForceMon(bMon.getSelection());
		tc.setForceTue(bTue.getSelection());
		tc.setForceWed(bWed.getSelection());
		tc.setForceThu(bThu.getSelection());
		tc.setForceFri(bFri.getSelection());
		tc.setForceSat(bSat.getSelection());
		updateTasks(start, base, shifts, due, tc, bForce.getSelection());
		// Reached even when updateTasks failed, because updateTasks catches and reports its own
		// exceptions, so the dialog closes either way.
		super.okPressed();
	}
	
	/**
	 * Returns one TimeSpan per row whose hours parse to a nonzero value, so rows left at zero or
	 * empty are left out. The list can be empty. Any exception is reported and turned into null.
	 */
	private List<TimeSpan> buildShifts() {
		List<TimeSpan> shifts = new ArrayList<TimeSpan>();
		try {
			for (int i = 0; i < shiftTime.length; i++) {
				if (!formatSpcTimeText(shiftHours[i])) {
					return null;
				}
				// An empty field counts as zero. formatSpcTimeText has just rewritten any
				// non-empty text into the formatter's own form, so this parse works on the
				// normalised text.
				long t = shiftHours[i].getText().isEmpty() ? 0 : AppDefaults.SPC_TIME_FORMATTER.parse(shiftHours[i].getText());
				if (t != 0) {
					TimeSpan ts = new TimeSpan();
					ts.setShiftTime(t);
					ts.setStartTime(buildTime(shiftTime[i]));
					ts.setType(SpanType.SHIFT);
					shifts.add(ts);
				}
			}
			return shifts;
		} catch (Exception e) {
			FocusMessageDialog.openError(
					shiftTime[0].getShell(),
					"Errore in fase di creazione turni!",
					e.toString()
				);
			e.printStackTrace();
			return null;
		}
	}

	private LocalTime buildTime(DateTime t) {
		return LocalTime.of(t.getHours(), t.getMinutes(), t.getSeconds());
	}
	
	/**
	 * Returns true for empty text or text that parses. Parseable text is rewritten in the
	 * formatter's canonical form when it differs. Unparseable text is reported, focused and
	 * cleared, and false is returned.
	 */
	private boolean formatSpcTimeText(Text txt) {
		if (txt.getText().isEmpty()) {
			return true;
		}
		try {
			String t = AppDefaults.SPC_TIME_FORMATTER.format(AppDefaults.SPC_TIME_FORMATTER.parse(txt.getText()), false);
			if (!t.equals(txt.getText())) {
				txt.setText(t);
			}
			return true;
		} catch (Exception ex) {
			FocusMessageDialog.openError(
					txt.getShell(), "Errore!", "Valore non non valido! " + txt.getText()
				);
			txt.setFocus();
			txt.setText("");
			return false;
		}
	}

	/**
	 * Runs the reschedule between startTransaction and endTransaction(context, false). On any
	 * exception it calls endTransaction with true instead, ignoring errors from that call, and
	 * then shows the error.
	 */
	private void updateTasks(LocalDateTime start, LocalDateTime base, List<TimeSpan> shifts, LocalDateTime due, TaskConstraint tc, boolean force) {
		Context context = null;
		try {
			context = factory.startTransaction();
			factory.rescheduleTasks(context, tool, start, base, shifts, due, tc, force, false);
			factory.endTransaction(context, false);
		} catch (Exception e) {
			try {factory.endTransaction(context, true);} catch (Exception e1) {}
			FocusMessageDialog.openError(
					getShell(),
					"Errore!",
					e.toString()
				);
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the tool and start date first, because super.open() creates the dialog area, which
	 * reads both.
	 */
	public int open(Tool tool, LocalDateTime startDate) {
		this.tool = tool;
		this.startDate = startDate;
		return super.open();
	}
}
