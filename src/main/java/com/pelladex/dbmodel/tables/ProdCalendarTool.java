/*
 * Stores one calendar day for one machine, keyed by ProdCalendarToolKey (machine code and date),
 * with up to four shift slots that reference ProdShift. Whether the day is worked is not stored
 * but derived from which slots are filled.
 */
package com.pelladex.dbmodel.tables;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * A day of a machine's own calendar; it overrides the default calendar day. A day without shifts is not
 * worked.
 */
@Entity
public class ProdCalendarTool implements IEditable {

	@EmbeddedId
	private ProdCalendarToolKey key;
	@ManyToOne
	private ProdShift shift1;
	@ManyToOne
	private ProdShift shift2;
	@ManyToOne
	private ProdShift shift3;
	@ManyToOne
	private ProdShift shift4;

	public ProdCalendarToolKey getKey() {
		return key;
	}

	public void setKey(ProdCalendarToolKey key) {
		this.key = key;
	}

	/**
	 * True when at least one of the four slots holds a shift. For example, only shift2 set still
	 * gives true, while all four null gives false and the day is not worked.
	 */
	public boolean isEnabled() {
		return shift1 != null || shift2 != null || shift3 != null || shift4 != null;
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
		return key;
	}
}
