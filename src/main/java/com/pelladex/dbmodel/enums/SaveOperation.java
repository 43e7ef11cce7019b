/*
 * Three constants, ADD, UPD and DEL, with no fields or methods.
 */
package com.pelladex.dbmodel.enums;

public enum SaveOperation {
	ADD, UPD, DEL
}
