/*
 * The states of a scheduled task; toString shows the Italian label instead of the constant name.
 */
package com.pelladex.dbmodel.enums;

public enum TaskStatus {
	PLACED("Pianificato"),
	STARTED("Avviato"),
	HOLD("Sospeso"),
	CLOSED("Chiuso");

	private final String description;

	TaskStatus(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
