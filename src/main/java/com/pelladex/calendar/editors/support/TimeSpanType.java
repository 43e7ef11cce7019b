package com.pelladex.calendar.editors.support;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Detail level of the calendar board: the time one row (column, when rotated) stands for, and how its
 * start is written on the time axis (long on the first span of a day, short on the others).
 * The order of the constants is the order of the "Liv.Dettaglio" combo; toString() is name(), which the
 * preferences store.
 */
public enum TimeSpanType {
	/**
	 * The order of the constants is the combo's order: ordinal() and values() follow it, and since
	 * name() is what the preferences store, renaming a constant loses the stored choice.
	 */
	HOUR("Ora", 1, ChronoUnit.HOURS, "EEE dd/MM/yy HH:mm", "HH:mm"),
	HALF_DAY("Mezza giornata", 12, ChronoUnit.HOURS, "EEE dd/MM/yy HH:mm", "HH:mm"),
	DAY("Giorno", 1, ChronoUnit.DAYS, "EEE dd/MM/yy", "dd/MM"),
	WEEK("Settimana", 1, ChronoUnit.WEEKS, "'Sett.' w dd/MM/yy", "dd/MM"),
	MONTH("Mese", 1, ChronoUnit.MONTHS, "MMMM yyyy", "MMM yy");

	private final String description;
	private final long spanTime;
	private final ChronoUnit spanUnit;
	private final DateTimeFormatter longFormat;
	private final DateTimeFormatter shortFormat;

	TimeSpanType(String description, long spanTime, ChronoUnit spanUnit, String longFormat, String shortFormat) {
		this.description = description;
		this.spanTime = spanTime;
		this.spanUnit = spanUnit;
		// Formatters are built once per constant; Locale.ITALIAN gives Italian day and month names
		// for EEE, MMM and MMMM, and Italian week rules for the w of WEEK.
		this.longFormat = DateTimeFormatter.ofPattern(longFormat, Locale.ITALIAN);
		this.shortFormat = DateTimeFormatter.ofPattern(shortFormat, Locale.ITALIAN);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The span length, in units of {@link #getSpanUnit()}.
	 */
	public long getSpanTime() {
		return spanTime;
	}

	public ChronoUnit getSpanUnit() {
		return spanUnit;
	}

	public DateTimeFormatter getLongFormat() {
		return longFormat;
	}

	public DateTimeFormatter getShortFormat() {
		return shortFormat;
	}

	/**
	 * The constant with that (combo) description.
	 * @throws IllegalArgumentException if none has it
	 */
	public static TimeSpanType fromDescription(String description) {
		// The match is exact and case-sensitive; a null description matches nothing and throws.
		for (TimeSpanType t : values()) {
			if (t.description.equals(description)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Livello di dettaglio sconosciuto: " + description);
	}
}
