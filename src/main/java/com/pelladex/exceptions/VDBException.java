package com.pelladex.exceptions;

/**
 * A failure of the planning database.
 */
public class VDBException extends VelaException {

	private static final long serialVersionUID = 1L;

	public VDBException(String message) {
		super(message);
	}

	public VDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
