package com.fenvevan.client.json;

/**
 * A JSON value could not be read or written (checked, as the callers expect). Wraps the
 * org.json exception that the work is handed on to.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
