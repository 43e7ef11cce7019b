package com.pelladex.dbmodel.tables;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * A phase of an article's own processing cycle.
 */
@Entity
public class CyclePhaseNG extends PhaseOrderPrimaryNG {

	@ManyToOne
	private ProcessingCycle cycle;

	public void setCycle(ProcessingCycle cycle) {
		this.cycle = cycle;
	}
}
