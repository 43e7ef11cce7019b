/*
 * Carries one changed bill-of-materials row of an order to listeners, with getSource narrowed so
 * handlers need no cast.
 */
package com.pelladex.dbmodel.managers.events;

import java.util.EventObject;

import com.pelladex.dbmodel.tables.ProdOrderMaterial;

public class OrderBOMEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public OrderBOMEvent(ProdOrderMaterial source) {
		super(source);
	}

	@Override
	public ProdOrderMaterial getSource() {
		return (ProdOrderMaterial) super.getSource();
	}
}
