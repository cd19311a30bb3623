package com.fenvevan.client.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes text as UTF-8 for URLs, a space as %20 so that it also fits in a path.
 */
public class URLUTF8Encoder {

	public static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
}
