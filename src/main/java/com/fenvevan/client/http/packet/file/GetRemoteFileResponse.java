package com.fenvevan.client.http.packet.file;

import com.fenvevan.client.http.packet.GenericResponse;

import java.io.UnsupportedEncodingException;

/**
 * Response which contains the result of a GetRemoteFileRequest.
 * 
 */
public class GetRemoteFileResponse extends GenericResponse {

	private byte[] data;
	/**
	 * The default maps each character to one byte, which keeps binary bodies intact.
	 */
	private String encoding = "ISO-8859-1";

	public GetRemoteFileResponse() {
		super(12);
	}

	public byte[] getData() {
		return data;
	}

	public int getSubSystem() {
		return 3;
	}

	/**
	 * Sets the encoding that should be used when converting the response body
	 * to a byte array.
	 * 
	 * <p>
	 * The default value is ISO-8859-1. Handy for images and such.
	 * </p>
	 * 
	 * @param encoding
	 *            The encoding name.
	 */
	public void setEncoding(String encoding) {
		// Call this before parseResponse, because it only affects later conversions.
		this.encoding = encoding;
	}

	public void parseResponse(String responseBody) {

		// A null, empty or error body leaves data null.
		if (responseBody == null || responseBody.length() == 0 || super.hasError()) {
			return;
		}

		try {
			// An encoding name that is not supported prints a stack trace and leaves data null.
			data = responseBody.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

}
