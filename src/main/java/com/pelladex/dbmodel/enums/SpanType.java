package com.pelladex.dbmodel.enums;

/**
 * SHIFT: a working shift, a start time and a length; SPAN: an absolute interval.
 */
public enum SpanType {
	SHIFT, SPAN
}
