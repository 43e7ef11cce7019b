/*
 * Wraps a production order as an event source, and getSource is typed to ProdOrder so handlers
 * skip the cast.
 */
package com.pelladex.dbmodel.managers.events;

import java.util.EventObject;

import com.pelladex.dbmodel.tables.ProdOrder;

public class OrderEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public OrderEvent(ProdOrder source) {
		super(source);
	}

	@Override
	public ProdOrder getSource() {
		return (ProdOrder) super.getSource();
	}
}
