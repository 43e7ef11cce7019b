package com.pelladex.exceptions;

/**
 * Base checked exception of the Vela data model.
 */
public class VelaException extends Exception {

	private static final long serialVersionUID = 1L;

	public VelaException(String message) {
		super(message);
	}

	public VelaException(String message, Throwable cause) {
		super(message, cause);
	}
}
