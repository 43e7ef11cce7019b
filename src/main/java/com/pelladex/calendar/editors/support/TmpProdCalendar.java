package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.Tool;

import java.beans.Transient;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * A row of the machine calendar editor: one day of a machine, with the machine's own shifts when it has a
 * calendar row for that day, else the default calendar's. The public non-transient getters are the table
 * columns (ATableBuilder), in declaration order: Data, Giorno, Lavorativo, Turno1..Turno4.
 */
public class TmpProdCalendar {
	private final ProdCalendar day;
	private final ProdCalendarTool toolDay;

	/**
	 * @param day the default calendar day
	 * @param tool the machine (the editor shows one machine at a time)
	 * @param toolDay the machine's own row for that day, null if it has none
	 */
	public TmpProdCalendar(ProdCalendar day, Tool tool, ProdCalendarTool toolDay) {
		this.day = day;
		this.toolDay = toolDay;
	}

	public LocalDate getData() {
		return day.getDate();
	}

	public String getGiorno() {
		return day.getDate().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ITALIAN);
	}

	public boolean isLavorativo() {
		return toolDay != null ? toolDay.isEnabled() : day.isEnabled();
	}

	public String getTurno1() {
		return code(getShift1());
	}

	public String getTurno2() {
		return code(getShift2());
	}

	public String getTurno3() {
		return code(getShift3());
	}

	public String getTurno4() {
		return code(getShift4());
	}

	@Transient
	public LocalDate getDate() {
		return day.getDate();
	}

	@Transient
	public ProdCalendarTool getProdCalendarTool() {
		return toolDay;
	}

	@Transient
	public ProdShift getShift1() {
		return toolDay != null ? toolDay.getShift1() : day.getShift1();
	}

	@Transient
	public ProdShift getShift2() {
		return toolDay != null ? toolDay.getShift2() : day.getShift2();
	}

	@Transient
	public ProdShift getShift3() {
		return toolDay != null ? toolDay.getShift3() : day.getShift3();
	}

	@Transient
	public ProdShift getShift4() {
		return toolDay != null ? toolDay.getShift4() : day.getShift4();
	}

	private static String code(ProdShift shift) {
		return shift != null ? shift.getShift() : "";
	}
}
