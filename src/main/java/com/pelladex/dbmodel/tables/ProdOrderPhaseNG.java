package com.pelladex.dbmodel.tables;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * A phase of a production order, placed as a task on its machine. A split phase has several rows with the
 * same sequence and growing subsequence.
 */
@Entity
public class ProdOrderPhaseNG extends ATaskInputNG {

	@ManyToOne
	private ProdOrder order;
	@ManyToOne
	private PhaseOrderPrimaryNG phase;
	private int sequence;
	/**
	 * This tells apart the rows of a split phase that share one sequence.
	 */
	private int subsequence;
	private String operation;
	private boolean excluded;
	/**
	 * The mapped column is WIPE; renaming it in the annotation would leave the field on a
	 * different column.
	 */
	@Column(name = "WIPE")
	private boolean wip;

	public ProdOrder getOrder() {
		return order;
	}

	public void setOrder(ProdOrder order) {
		this.order = order;
	}

	public PhaseOrderPrimaryNG getPhase() {
		return phase;
	}

	public void setPhase(PhaseOrderPrimaryNG phase) {
		this.phase = phase;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSubsequence() {
		return subsequence;
	}

	public void setSubsequence(int subsequence) {
		this.subsequence = subsequence;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	/**
	 * Whether it is the phase of a semi-finished item (not shown in the cycle).
	 */
	public boolean isWip() {
		return wip;
	}

	public void setWip(boolean wip) {
		this.wip = wip;
	}

	@Override
	public String getCode() {
		// This gives an empty string, never null, when the phase has no order or the order has no
		// product.
		return order != null && order.getProduct() != null ? order.getProduct().getCode() : "";
	}

	@Override
	public String getDescription() {
		return order != null && order.getProduct() != null ? order.getProduct().getDescription() : "";
	}

	@Override
	public String getPattern() {
		// Unlike code and description, this gives null rather than an empty string when the order,
		// the product or the pattern is missing.
		return order != null && order.getProduct() != null && order.getProduct().getPattern() != null
				? order.getProduct().getPattern().getCode()
				: null;
	}
}
