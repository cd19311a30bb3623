package com.fenvevan.client.http.packet;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpStatusCode;

import java.util.Vector;

/**
 * Generic HTTP response
 * 
 */
public abstract class GenericResponse {

	private int httpStatusCode;
	private int CommandType;
	private int errorCode;
	private Vector headers;
	private String mimeType;

	/**
	 * errorCode starts at 0, meaning success, and httpStatusCode starts at 0, which
	 * isSuccessStatus treats as failure until setResponse runs.
	 */
	public GenericResponse(int commandType) {
		CommandType = commandType;
		// Capacity 1 only sets the starting size. The vector still grows as headers are added.
		headers = new Vector(1);
	}

	public final void addHeader(HttpHeader header) {
		headers.addElement(header);
	}

	public int getCommandType() {
		return CommandType;
	}

	/**
	 * gets the response errorCode
	 * 
	 * @return int the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * gets the http response header with the specified name
	 * 
	 * @param headerName the name of the header
	 * @return HttpHeader the header object, or null of not found
	 */
	public HttpHeader getHeader(String headerName) {
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				HttpHeader h = (HttpHeader) headers.elementAt(i);
				if (h.getName().equals(headerName)) {
					return h;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * gets the response headers of the http response
	 * 
	 * @return Vector the vector of HttpHeader objects
	 */
	public final Vector getHeaders() {
		return headers;
	}

	/**
	 * gets the HTTP status from the Http response
	 * 
	 * @return integer HTTP status
	 */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return the errorCode
	 */
	public int getResultCode() {
		// Returns the same value as getErrorCode.
		return errorCode;
	}

	public abstract int getSubSystem();

	/**
	 * True when the status is not 200, 201 or 202, or when a nonzero error code was set.
	 */
	public boolean hasError() {
		// an error code of 0 means success
		return !isSuccessStatus() || errorCode != 0;
	}

	public boolean isSuccessStatus() {
		boolean isSuccess = false;

		switch (httpStatusCode) {
			case HttpStatusCode.OK:
			case HttpStatusCode.CREATED:
			case HttpStatusCode.ACCEPTED:
				// fall through

			isSuccess = true;
				break;
		}

		return isSuccess;
	}

	public abstract void parseResponse(String response);

	/**
	 * Method sets the error code
	 * 
	 * @param errorCode the raw error code
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setResponse(String response, int httpStatusCode) {
		// The status must be stored before parseResponse, because subclasses such as
		// GenericRestResponse read getHttpStatusCode while parsing.
		this.httpStatusCode = httpStatusCode;
		parseResponse(response);
	}
}
