/*
 * Stores one row per date of the default factory calendar, keyed by the date itself. Each row has
 * a working-day flag and up to four shift slots that reference ProdShift master data. Unlike
 * ProdCalendarTool, whether the day is worked is a stored flag and does not depend on which shifts
 * are set.
 */
package com.pelladex.dbmodel.tables;

import java.time.LocalDate;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A day of the default factory calendar: whether it is a working day, and its shifts.
 */
@Entity
public class ProdCalendar implements IEditable {

	@Id
	private LocalDate date;
	/**
	 * Kept apart from the shift slots, so a day can be disabled while its shifts stay recorded.
	 */
	private boolean enabled;
	@ManyToOne
	private ProdShift shift1;
	@ManyToOne
	private ProdShift shift2;
	@ManyToOne
	private ProdShift shift3;
	@ManyToOne
	private ProdShift shift4;

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ProdShift getShift1() {
		return shift1;
	}

	public void setShift1(ProdShift shift1) {
		this.shift1 = shift1;
	}

	public ProdShift getShift2() {
		return shift2;
	}

	public void setShift2(ProdShift shift2) {
		this.shift2 = shift2;
	}

	public ProdShift getShift3() {
		return shift3;
	}

	public void setShift3(ProdShift shift3) {
		this.shift3 = shift3;
	}

	public ProdShift getShift4() {
		return shift4;
	}

	public void setShift4(ProdShift shift4) {
		this.shift4 = shift4;
	}

	@Override
	public Object getPrimaryKey() {
		return date;
	}
}
