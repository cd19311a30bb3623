/*
 * Builds a URL query string from key/value pairs. put encodes both key and value with
 * URLUTF8Encoder and stores them in a Hashtable, and toString joins them as ?k=v& pairs. A
 * duplicate key replaces its earlier value, and the pairs follow Hashtable enumeration order, not
 * insertion order.
 */
package com.fenvevan.client.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequestBuilder {

	/**
	 * When true, toString ends the query with t set to the current time in milliseconds.
	 */
	private boolean appendRandomParameter = true;

	private Hashtable parameters;

	public HttpRequestBuilder() {
		parameters = new Hashtable();
	}

	public HttpRequestBuilder(boolean appendRandomParameter) {
		this();
		this.appendRandomParameter = appendRandomParameter;
	}

	public static String encodeUri(String value) throws UnsupportedEncodingException {
		return URLUTF8Encoder.encode(value);
	}

	public void put(String key, String value) throws UnsupportedEncodingException {
		key = encodeUri(key);

		value = encodeUri(value);

		parameters.put(key, value);
	}

	public String toString() {
		String key;
		StringBuffer request = new StringBuffer();

		request.append("?");

		for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
			key = (String) e.nextElement();

			request.append(key).append("=").append(parameters.get(key)).append("&");
		}

		String result = request.toString();

		// With one pair a=1, the result is ?a=1&t= plus the clock, or ?a=1 without it. With no
		// pairs and no random parameter, cutting the last character removes the ? itself.
		if (appendRandomParameter) {
			//make sure to always have a random value
			result = new StringBuffer().append(result)
					.append("t=")
					.append(System.currentTimeMillis())
					.toString();
		} else {
			//remove the trailing & from the end of the line
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}
}
