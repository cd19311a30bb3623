/*
 * Builds the query for one emoticon image, as packet type 11, from a required shortcut and a line
 * height.
 */
package com.fenvevan.client.http.packet.emoticon;

import com.fenvevan.client.http.HttpRequestBuilder;
import com.fenvevan.client.http.packet.GenericRequest;

import java.io.UnsupportedEncodingException;

/**
 * Http request to retrieve an emoticon.
 */
public class GetEmoticonRequest extends GenericRequest {
	private int emoticonHeight;
	private String emoticonShortcut;

	public GetEmoticonRequest(String url, int emoticonHeight, String emoticonShortcut) {
		super(11, url);

		// An empty or null shortcut is rejected before any field is set.
		if (emoticonShortcut == null || emoticonShortcut.length() == 0) {
			throw new IllegalArgumentException("No shortcut specified");
		}

		this.emoticonHeight = emoticonHeight;
		this.emoticonShortcut = emoticonShortcut;
	}

	public String getHttpRequest() {
		HttpRequestBuilder builder = new HttpRequestBuilder();

		try {
			builder.put("type", "emo");
			// The height goes out as decimal text, so 24 becomes "24". It is not range-checked, so
			// zero or negative values are sent as given.
			builder.put("mlh", String.valueOf(emoticonHeight));
			builder.put("sc", emoticonShortcut);
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}

		return builder.toString();
	}

	/**
	 * Subsystem 0, unlike the 410000-range values used by the other request classes.
	 */
	public int getSubsystem() {
		return 0;
	}

}
