/*
 * Holds the raw bytes of an emoticon taken from the response body of packet type 11.
 */
package com.fenvevan.client.http.packet.emoticon;

import com.fenvevan.client.http.packet.GenericResponse;

import java.io.UnsupportedEncodingException;

/**
 * Http response from retrieving an emoticon.
 */
public class GetEmoticonResponse extends GenericResponse {

	private byte[] data;

	public GetEmoticonResponse() {
		super(11);
	}

	public byte[] getData() {
		return data;
	}

	public int getSubSystem() {
		return 2;
	}

	public void parseResponse(String responseBody) {
		// Empty bodies and error responses leave data null.
		if (responseBody == null || responseBody.length() == 0 || super.hasError()) {
			return;
		}

		try {
			// ISO-8859-1 maps each char 0–255 to exactly one byte, so the body's chars become the
			// raw image bytes.
			data = responseBody.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Will not happen
		}
	}

}
