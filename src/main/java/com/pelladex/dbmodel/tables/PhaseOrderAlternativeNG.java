package com.pelladex.dbmodel.tables;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * An alternative of a primary phase, on another machine.
 */
@Entity
public class PhaseOrderAlternativeNG extends PhaseNG {

	@ManyToOne
	private PhaseOrderPrimaryNG primary;

	public PhaseOrderPrimaryNG getPrimary() {
		return primary;
	}

	public void setPrimary(PhaseOrderPrimaryNG primary) {
		this.primary = primary;
	}
}
