package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;

/**
 * Anything a production order can be created from.
 */
public interface IOrderable {

	Article getProduct();

	BigDecimal getQuantity();

	String getOrderNote();

	/**
	 * The id of the proposed order it comes from, 0 if none.
	 */
	long getProposedId();
}
