package com.landador.toolkit.internal;

/**
 * An exception raised when a data operation fails. Its code tells the kind of failure, such as
 * 700 for a query error or 400 for an HTTP error.
 */
@Deprecated
public class DataException extends Exception {

	private static final long serialVersionUID = 3215457870415394371L;
	private final int code;

	/**
	 * A data exception
	 * @param code the error code
	 * @param message the error message to report
	 */
	public DataException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * A data exception
	 * @param code the error code
	 * @param message the error message to report
	 * @param cause the underlying exception
	 */
	public DataException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * get the error code
	 * @return the error code
	 */
	public int getCode() {
		return this.code;
	}
}
