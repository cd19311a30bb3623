package com.fenvevan.client.protocol.util;

import java.io.IOException;

/**
 * Standard Base64 (with '=' padding, no line breaks) for the protocol; hands on to the codec in
 * com.fenvevan.client.utils.Base64.
 */
public class Base64 {

    /**
     * Encodes the bytes on one line; the options are not used.
     */
    public static String encodeBytes(byte[] source, int options) throws IOException {
        com.fenvevan.client.utils.Base64.base64_initialise();
        return com.fenvevan.client.utils.Base64.base64_encode(source);
    }

    public static byte[] decode(String s) throws IOException {
        return decode(s, 0);
    }

    /**
     * Decodes the text; the options are not used.
     */
    public static byte[] decode(String s, int options) throws IOException {
        com.fenvevan.client.utils.Base64.base64_initialise();
        return com.fenvevan.client.utils.Base64.base64_decode(s);
    }
}
