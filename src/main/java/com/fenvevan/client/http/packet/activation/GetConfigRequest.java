/*
 * Builds a config request. With a non-empty key, a slash is added to the "config" URL and
 * getHttpRequest returns the URI-encoded key. With a null or empty key, the URL is left as is and
 * the key comes back unchanged.
 */
package com.fenvevan.client.http.packet.activation;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;

import java.io.UnsupportedEncodingException;

public class GetConfigRequest extends GenericRequest {

	private String key;

	public GetConfigRequest(final String baseUrl, final String key) {
		super(6, baseUrl + "config");

		addHeader(new HttpHeader("Accept", "application/json"));
		addHeader(new HttpHeader("Content-type", "application/json"));

		// Example: a key of "" leaves the URL ending in "config" with no trailing slash.
		if (key != null && key.length() > 0) {
			// the key is appended to the url as a path segment
			setBaseUrl(getBaseUrl() + "/");
		}

		this.key = key;
	}

	@Override
	public String getHttpRequest() {
		String result = null;

		if (key != null && key.length() > 0) {
			try {
				return HttpRequestBuilder.encodeUri(key);
			} catch (UnsupportedEncodingException e) {
				// On encoding failure this returns null, not the raw key.
				return result;
			}
		}

		// This is reached only when key is null or "", so it returns that same value.
		return key;
	}

	@Override
	public int getSubsystem() {
		return 0;
	}

}
