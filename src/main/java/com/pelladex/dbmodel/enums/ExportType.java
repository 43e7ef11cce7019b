/*
 * A plain enum of five constants, with no fields or methods.
 */
package com.pelladex.dbmodel.enums;

public enum ExportType {
	LOCK, PROD_ORDER, PROD_ORDER_GENERATOR, PROD_ORDER_GENERATOR_ADD, UNLOCK
}
