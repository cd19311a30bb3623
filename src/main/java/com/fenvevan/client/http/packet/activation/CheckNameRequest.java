/*
 * Builds a request that checks a name against the "checkname/" URL. The constructor rejects a
 * missing name and sets JSON Accept and Content-type headers. getHttpRequest returns the
 * URI-encoded name rather than a JSON body.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;

import java.io.UnsupportedEncodingException;

public class CheckNameRequest extends GenericRequest {

	private String name;

	public CheckNameRequest(final String baseUrl, final String name) throws IllegalArgumentException {
		super(2, baseUrl + "checkname/");

		// An empty string is rejected as well as null, so getHttpRequest never encodes an empty
		// name.
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("No name specified");
		}

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));

		this.name = name;
	}

	@Override
	public String getHttpRequest() {
		String encodedName = "";

		try {
			encodedName = HttpRequestBuilder.encodeUri(name);
		} catch (UnsupportedEncodingException e) {
			return "";
		}

		return encodedName;
	}

	@Override
	public int getSubsystem() {
		return 0;
	}

}
