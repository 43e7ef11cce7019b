/*
 * Carries one cycle phase row of an order to listeners, with getSource returning ProdOrderPhaseNG
 * so handlers need no cast.
 */
package com.pelladex.dbmodel.managers.events;

import java.util.EventObject;

import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;

public class OrderPCEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public OrderPCEvent(ProdOrderPhaseNG source) {
		super(source);
	}

	@Override
	public ProdOrderPhaseNG getSource() {
		return (ProdOrderPhaseNG) super.getSource();
	}
}
