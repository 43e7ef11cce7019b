package com.pelladex.dbmodel.enums;

/**
 * The declaration order matters: the order list filters a range of statuses and hides the last two by default.
 */
public enum OrderStatus {
	SCHEDULE_WAIT("Da pianificare"),
	PARTIAL_PLACED("Pianificato in parte"),
	PLACED("Pianificato"),
	CONFIRMED("Confermato"),
	STARTED("In produzione"),
	CLOSED("Chiuso");

	private final String description;

	OrderStatus(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
