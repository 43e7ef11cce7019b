package com.pelladex.dbmodel.managers.events;

/**
 * Told of the changes of an order made within an editing context, before they are committed: a row of its
 * cycle (PC) or bill (BOM), or the whole of either.
 */
public class OrderOngoingEventAdapter {

	public void updateOrderPCRow(OrderPCEvent e) {
	}

	public void orderPCMod(OrderEvent e) {
	}

	public void updateOrderBOMRow(OrderBOMEvent e) {
	}

	public void orderBOMMod(OrderEvent e) {
	}

	public void forcedBillMod(OrderEvent e) {
	}
}
