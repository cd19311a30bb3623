package com.fenvevan.client.http.packet;

import com.fenvevan.client.http.HttpHeader;

import java.util.Vector;

/**
 * Base for outgoing HTTP requests. Subclasses supply the request text and the subsystem.
 */
public abstract class GenericRequest {

	private int commandType;
	private String baseUrl;
	private boolean isPostRequest;
	private Vector<HttpHeader> headers;

	public GenericRequest(int commandType, String baseUrl) {
		this.commandType = commandType;
		this.baseUrl = baseUrl;
		headers = new Vector<HttpHeader>();
	}

	/**
	 * Duplicate names are allowed. getHeader returns the first one added.
	 */
	public void addHeader(HttpHeader header) {
		headers.addElement(header);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public int getCommandType() {
		return commandType;
	}

	/**
	 * gets the http request header with the specified name
	 *
	 * @param headerName the name of the header
	 * @return HttpHeader the header object, or null of not found
	 */
	public HttpHeader getHeader(String headerName) {
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				HttpHeader h = (HttpHeader) headers.elementAt(i);
				// Names are compared case-sensitively.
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
	 * gets the request headers of the http request
	 * 
	 * @return Vector the vector of HttpHeader objects
	 */
	public Vector<HttpHeader> getHeaders() {
		// This returns the live vector, so changes to it affect this request.
		return headers;
	}

	public abstract String getHttpRequest();

	public boolean getIsPostRequest() {
		return isPostRequest;
	}

	public abstract int getSubsystem();

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Marks the request as POST. There is no way to clear this flag.
	 */
	public void setIsPostRequest() {
		this.isPostRequest = true;
	}
}
