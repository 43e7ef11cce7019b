/*
 * Composite key embedded in ProdCalendarTool, pairing a machine code with a date. It is
 * Serializable and defines value equality, as JPA requires of key classes.
 */
package com.pelladex.dbmodel.tables;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import jakarta.persistence.Embeddable;

/**
 * The key of a machine calendar day: the machine code and the date.
 */
@Embeddable
public class ProdCalendarToolKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tool;
	private LocalDate date;

	public ProdCalendarToolKey() {
	}

	public ProdCalendarToolKey(String tool, LocalDate date) {
		this.tool = tool;
		this.date = date;
	}

	public String getTool() {
		return tool;
	}

	public LocalDate getDate() {
		return date;
	}

	@Override
	public boolean equals(Object obj) {
		// Two keys are equal when both fields match, with null matching null. hashCode uses the
		// same two fields, so equal keys hash alike.
		return obj instanceof ProdCalendarToolKey k && Objects.equals(tool, k.tool) && Objects.equals(date, k.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tool, date);
	}
}
