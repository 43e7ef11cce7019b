/*
 * Master record of a shift, keyed by its code, with the start time and the length in centiseconds.
 * Calendar days reference it through their shift slots.
 */
package com.pelladex.dbmodel.tables;

import java.time.LocalTime;
import java.util.Objects;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * A shift of the master data: its code, start time and length in centiseconds.
 */
@Entity
public class ProdShift implements IEditable {

	@Id
	private String shift;
	private LocalTime startTime;
	/**
	 * Length in centiseconds, so an eight-hour shift is 8 × 3600 × 100 = 2,880,000.
	 */
	private long shiftTime;

	public String getShift() {
		return shift;
	}

	public void setShift(String shift) {
		this.shift = shift;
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

	@Override
	public Object getPrimaryKey() {
		return shift;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the code, so two instances loaded for the same shift compare
		// equal.
		return obj instanceof ProdShift s && Objects.equals(shift, s.shift);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(shift);
	}
}
