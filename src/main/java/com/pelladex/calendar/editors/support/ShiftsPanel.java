/*
 * Edits up to four working shifts of a task's source, with one row per shift holding a start-time
 * picker and a working-hours text field. createPartControl builds the rows, fills them from the
 * stored shifts, and attaches one shared listener. On focus loss or Return, that listener rebuilds
 * the shift list from all rows and saves it through the task factory, but only if it differs from
 * the stored list. initPanel has to run before the first edit, because it sets the context and
 * factory used for saving. It also registers a listener that reloads the rows when this task is
 * rebuilt or its shifts change.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskOngoingEventAdapter;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ShiftsPanel implements IPanelPart {

	private TaskNG task = null;
	private DateTime [] shiftTime = null;
	private Text [] shiftHours = null;
	private TaskFactory factory = null;
	private Listener dftList = null;
	/**
	 * Guards listener registration, since loadShifts runs again on every matching task event and
	 * would otherwise add duplicate listeners.
	 */
	private boolean listening = false;
	private Context context = null;
	private TaskOngoingEventAdapter taskEvtSupport = null;
	
	public ShiftsPanel(TaskNG task) {
		this.task = task;
	}
	
	@Override public void createPartControl(Composite father) {
		father.setLayout(new GridLayout(5, false));
		buildListeners();
		buildShifts(father);
		loadShifts();
	}

	private void buildListeners() {
		dftList = new Listener() {
			public void handleEvent(Event event) {
				// && binds tighter than ||, so a Traverse event counts only when it is a Return.
				if (event.type == SWT.Modify ||
						event.type == SWT.Selection ||
						event.type == SWT.FocusOut ||
						event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_RETURN) {
					List<TimeSpan> shifts = new ArrayList<>();
					try {
						// Rows are checked in order, and the first invalid hours text aborts the
						// whole update without saving any row.
						for (int i = 0; i < shiftTime.length; i++) {
							if (!formatSpcTimeText(shiftHours[i])) {
								// invalid hours value
								return ;
							}
							
							// An empty hours field counts as zero.
							long t = shiftHours[i].getText().isEmpty() ? 0 :
								AppDefaults.SPC_TIME_FORMATTER.parse(shiftHours[i].getText());
							// Rows with zero hours are left out, so positions close up; for
							// example, if only rows 1 and 3 are filled, the result is a
							// two-element list.
							if (t != 0) {
								TimeSpan ts = new TimeSpan();
								ts.setShiftTime(t);
								ts.setStartTime(buildTime(shiftTime[i]));
								ts.setType(SpanType.SHIFT);
								shifts.add(ts);
							}
						}

						List<TimeSpan> preShifts = task.getTaskSource().getShifts();
						// Saving only on a real difference keeps plain focus changes from calling
						// updateShifts.
						if (shiftsDiff(shifts, preShifts)) {
							factory.updateShifts(context, task, shifts, null);
						}

					} catch(Exception e) {
						FocusMessageDialog.openError(shiftTime[0].getShell(),
								"Errore in fase di aggiornamento turni!", e.toString());
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Comparison is by position: the same shifts in another order count as different. Two null
	 * lists count as equal, and a single null list counts as different.
	 */
	private boolean shiftsDiff(List<TimeSpan> s1, List<TimeSpan> s2) {
		if (s1 == null && s2 == null) {
			return false;
		}
		
		if (s1 == null || s2 == null) {
			return true;
		}
		
		if (s1.size() != s2.size()) {
			return true;
		}
		
		for (int i=0; i<s1.size(); i++) {
			if (s1.get(i).getShiftTime() != s2.get(i).getShiftTime())
				return true;
			// Nanoseconds are dropped because buildTime always produces zero nanos, so a stored
			// time with a fraction of a second still matches the same picker value.
			if (s1.get(i).getStartTime().withNano(0).compareTo(s2.get(i).getStartTime().withNano(0)) != 0)
				return true;
		}
		
		return false;
	}

	private LocalTime buildTime(DateTime t) {
		return LocalTime.of(t.getHours(),
				t.getMinutes(), t.getSeconds(), 0);
	}
	
	/**
	 * Normalises the field by parsing and re-formatting it, and empty text counts as valid. If
	 * parsing fails, the method shows an error, refocuses and clears the field, and returns false.
	 */
	private boolean formatSpcTimeText(Text txt) {
		if (txt.getText().isEmpty()) {
			return true;
		}
		try {
			String t = AppDefaults.SPC_TIME_FORMATTER.format(
					AppDefaults.SPC_TIME_FORMATTER.parse(txt.getText()),
					false);
			if (!t.equals(txt.getText())) {
				txt.setText(t);
			}
		} catch(Exception ex) {
			FocusMessageDialog.openError(txt.getShell(), "Errore!",
					"Valore non non valido! " + txt.getText());
			txt.setFocus();
			txt.setText("");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Every row is reset to 00:00 with zero hours first. With two stored shifts, rows 3 and 4 stay
	 * reset; stored shifts beyond four are not shown, and a span whose type is not SHIFT throws.
	 */
	private void loadShifts() {
		for (int i = 0; i < shiftTime.length; i++) {
			shiftTime[i].setTime(0, 0, 0);
			shiftHours[i].setText(AppDefaults.SPC_TIME_FORMATTER.format(0L, false));
		}
		
		List<TimeSpan> shifts = task.getTaskSource().getShifts();
		if (shifts == null) {
			return ;
		}
		
		for (int i = 0; i < shiftTime.length && i < shifts.size(); i++) {
			TimeSpan ts = shifts.get(i);
			if (ts.getType() != SpanType.SHIFT) {
				throw new RuntimeException("Trovato tipo di turno non valido");
			}
			
			shiftTime[i].setTime(ts.getStartTime().getHour(),
					ts.getStartTime().getMinute(),
					ts.getStartTime().getSecond());
			shiftHours[i].setText(AppDefaults.SPC_TIME_FORMATTER.format(ts.getShiftTime(), false));
		}
		
		if (listening) {
			return ;
		}
		listening = true;
		for (int i = 0; i < shiftTime.length; i++) {
			shiftTime[i].addListener(SWT.Traverse, dftList);
			shiftTime[i].addListener(SWT.FocusOut, dftList);
			shiftHours[i].addListener(SWT.Traverse, dftList);
			shiftHours[i].addListener(SWT.FocusOut, dftList);
		}
	}

	/**
	 * Each row adds five widgets, matching the five-column GridLayout, so each shift takes exactly
	 * one grid line.
	 */
	private void buildShifts(Composite parent) {
		shiftTime = new DateTime[4];
		shiftHours = new Text[4];
		for (int i = 0; i < shiftTime.length; i++) {
			Label l = new Label(parent, SWT.NONE);
			l.setText("Turno " + (i + 1));
			l = new Label(parent, SWT.NONE);
			l.setText("Ora di inizio");
			shiftTime[i] = new DateTime(parent,  SWT.BORDER | SWT.TIME | SWT.MEDIUM | SWT.DROP_DOWN);
			l = new Label(parent, SWT.NONE);
			l.setText("Ore lavorative");
			shiftHours[i] = new Text(parent, SWT.BORDER);
		}
	}

	@Override
	public void initPanel(Context context, OrderFactory orderFactory,
			TaskFactory taskFactory, ArticleFactory articleFactory) {
		this.context = context;
		this.factory = taskFactory;
		taskEvtSupport = new TaskOngoingEventAdapter() {
			void updateAll(TaskNG t) {
				loadShifts();
			}
			
			@Override
			public void rebuild(TaskEvent te) {
				// Events for other tasks are ignored; the match uses equals on the event source.
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}
	
			@Override
			public void modShifts(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}
		};
		taskFactory.addOngoingTaskListener(taskEvtSupport);
	}
	
	@Override
	public void closePanel() {
		try {
			if (taskEvtSupport != null) {
				factory.removeOngoingTaskListener(taskEvtSupport);
			}
		} catch(Exception e) {}
	}
}
