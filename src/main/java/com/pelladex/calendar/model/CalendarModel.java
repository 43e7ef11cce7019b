/*
 * Holds the calendar's view settings (active pool, date range, span type, rotation) and notifies
 * listeners when they change. Each setter compares old and new values, lets fixDates snap the
 * range to whole weeks or months, and fires one event if either step changed something. Only
 * rotation changes ask listeners to rebuild everything.
 */
package com.pelladex.calendar.model;

import com.pelladex.calendar.editors.support.TimeSpanType;
import com.pelladex.dbmodel.tables.ToolPool;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public class CalendarModel {
	private ToolPool activePool = null;
	private LocalDateTime startDate = null;
	private LocalDateTime dueDate = null;
	private TimeSpanType spanType = null;
	private boolean rotated = false;

	private final List<ICalendarListener> listeners = new ArrayList<>();

	public CalendarModel(LocalDateTime startDate, LocalDateTime dueDate, TimeSpanType spanType, boolean rotated) {
		// activePool is still null here, so this returns early and fires no event; fixDates below
		// also runs without notifying.
		setActivePool(null);
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.spanType = spanType;
		this.rotated = rotated;
		fixDates();
	}

	public void setActivePool(ToolPool pool) {
		if (this.activePool == null && pool == null)
			return;
		// Switching between null and a pool counts as a change; otherwise equals decides.
		boolean changed = this.activePool == null || pool == null ? true : !this.activePool.equals(pool);
		this.activePool = pool;
		if (changed)
			fireCalendarStructureChange(new CalendarEvent(this, false));
	}

	public ToolPool getActivePool() {
		return activePool;
	}

	public void setStartDate(LocalDateTime startDate) {
		if (this.startDate == null && startDate == null)
			return;
		// Only the date part is compared, so a change of time of day alone fires nothing unless
		// fixDates moves the date.
		boolean changed = this.startDate == null
				|| startDate == null ? true
						: this.startDate.toLocalDate().compareTo(startDate.toLocalDate()) != 0;
		this.startDate = startDate;
		// fixDates runs before firing so listeners see the snapped range; its result is ORed in
		// because snapping alone counts as a change.
		changed = fixDates() || changed;

		if (changed)
			fireCalendarStructureChange(new CalendarEvent(this, false));
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		if (this.dueDate == null && dueDate == null)
			return;
		boolean changed = this.dueDate == null
				|| dueDate == null ? true
						: this.dueDate.toLocalDate().compareTo(dueDate.toLocalDate()) != 0;
		this.dueDate = dueDate;
		changed = fixDates() || changed;
		if (changed)
			fireCalendarStructureChange(new CalendarEvent(this, false));
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setSpanType(TimeSpanType spanType) {
		if (this.spanType == null && spanType == null)
			return;
		boolean changed = this.spanType == null || spanType == null ? true : !this.spanType.equals(spanType);
		this.spanType = spanType;
		changed = fixDates() || changed;
		if (changed)
			fireCalendarStructureChange(new CalendarEvent(this, false));
	}

	/**
	 * Widens the range to whole periods and keeps the time of day. With WEEK, a Wednesday start
	 * moves back two days to Monday and a due date moves forward to Sunday. With MONTH, the start
	 * goes to the 1st and a due date on the 10th of a 30-day month becomes the 30th. Returns true
	 * if either bound moved.
	 */
	private boolean fixDates() {
		boolean changed = false;
		if (spanType == TimeSpanType.WEEK) {
			if (startDate != null && startDate.getDayOfWeek() != DayOfWeek.MONDAY) {
				changed = true;
				while (startDate.getDayOfWeek() != DayOfWeek.MONDAY)
					startDate = startDate.minusDays(1);
			}
			if (dueDate != null && dueDate.getDayOfWeek() != DayOfWeek.SUNDAY) {
				changed = true;
				while (dueDate.getDayOfWeek() != DayOfWeek.SUNDAY)
					dueDate = dueDate.plusDays(1);
			}
		}
		if (spanType == TimeSpanType.MONTH) {
			if (startDate != null && startDate.getDayOfMonth() != 1) {
				changed = true;
				startDate = startDate.withDayOfMonth(1);
			}
			if (dueDate != null && dueDate.getDayOfMonth() != YearMonth.from(dueDate).lengthOfMonth()) {
				changed = true;
				dueDate = dueDate.withDayOfMonth(YearMonth.from(dueDate).lengthOfMonth());
			}
		}
		return changed;
	}

	public TimeSpanType getSpanType() {
		return spanType;
	}

	public synchronized void addCalendarListener(ICalendarListener i) {
		listeners.add(i);
	}

	public synchronized void removeCalendarListener(ICalendarListener i) {
		listeners.remove(i);
	}

	/**
	 * Listeners are called in registration order on the caller's thread.
	 */
	protected void fireCalendarStructureChange(CalendarEvent ce) {
		for (ICalendarListener listener : listeners)
			listener.calendarStructureChange(ce);
	}

	public boolean isRotated() {
		return rotated;
	}

	public void setRotated(boolean rotated) {
		// XOR is true only when the new value differs from the stored one.
		boolean changed = rotated ^ this.rotated;
		this.rotated = rotated;
		if (changed) {
			fireCalendarStructureChange(new CalendarEvent(this, true));
		}
	}

}
