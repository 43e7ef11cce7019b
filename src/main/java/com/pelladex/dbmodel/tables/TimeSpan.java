/*
 * Persists either a SHIFT, given by a start time of day and a length in centiseconds, or a SPAN,
 * given by absolute start and due dates. The type tells which pair of fields is meaningful.
 */
package com.pelladex.dbmodel.tables;

import java.time.LocalDateTime;
import java.time.LocalTime;

import com.pelladex.dbmodel.enums.SpanType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * A SHIFT (a start time and a length in centiseconds) or a SPAN (an interval from a start to a due date).
 */
@Entity
public class TimeSpan implements IEditable, Cloneable {

	@Id
	@GeneratedValue
	private long id;
	@Enumerated(EnumType.STRING)
	private SpanType type;
	private LocalTime startTime;
	private long shiftTime;
	private LocalDateTime startDate;
	private LocalDateTime dueDate;

	public SpanType getType() {
		return type;
	}

	public void setType(SpanType type) {
		this.type = type;
	}

	public LocalTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalTime startTime) {
		this.startTime = startTime;
	}

	public long getShiftTime() {
		return shiftTime;
	}

	public void setShiftTime(long shiftTime) {
		this.shiftTime = shiftTime;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}

	/**
	 * A new, not yet persistent copy.
	 */
	@Override
	public TimeSpan clone() {
		// Copies every field except the id, so the copy has id 0 and is saved as a new row. The
		// copied time values are immutable java.time objects, so the copy shares nothing mutable
		// with the original.
		TimeSpan ts = new TimeSpan();
		ts.type = type;
		ts.startTime = startTime;
		ts.shiftTime = shiftTime;
		ts.startDate = startDate;
		ts.dueDate = dueDate;
		return ts;
	}
}
