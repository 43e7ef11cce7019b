package com.pelladex.dbmodel.tables;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * A machine stop for a standing cause; its tool total time is the stop's length.
 */
@Entity
public class PauseTaskNG extends ATaskInputNG {

	@ManyToOne
	private StandingCause cause;

	public StandingCause getCause() {
		return cause;
	}

	public void setCause(StandingCause cause) {
		this.cause = cause;
	}

	@Override
	public String getCode() {
		return cause != null ? cause.getCode() : "";
	}

	@Override
	public String getDescription() {
		return cause != null ? cause.getDescription() : "";
	}

	@Override
	public String getPattern() {
		return null;
	}
}
