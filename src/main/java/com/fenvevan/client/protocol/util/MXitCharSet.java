/*
 * Converts between strings and bytes in named charsets and records, per IoSession, whether UTF-8
 * is expected. getBytes(String) and getString(byte[]) use one static charset, starting as UTF-8,
 * that set() changes for every caller in the process; the other helpers name their charset. When a
 * charset name is unsupported, each conversion logs the error and falls back to the platform
 * default charset.
 */
package com.fenvevan.client.protocol.util;

import com.fenvevan.client.protocol.nio.IoSession;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * This class provides methods to specifiy the encoding used by the transport (socket input/output).
 * 
 */
public class MXitCharSet {

    public static final String KEY_CAPA_UTF8_EXPECTED = "capa.utf8";

    static final Logger log = Logger.getLogger(MXitCharSet.class);
    
    private static String CHARSET = "UTF-8";

    public static final void set(String charSet) { CHARSET = charSet; }

    public static final String get() { return CHARSET; }

    public static final boolean isUtf8Expected(IoSession session) {

        Object value = session.getAttribute(KEY_CAPA_UTF8_EXPECTED);
        // A missing attribute counts as false; the value is cast to Boolean, so any other type
        // stored under this key would throw ClassCastException.
        boolean utf8Expected = (value != null ? ((Boolean)value).booleanValue() : false);
        return utf8Expected;
    }

    public static void setUtf8Expected(IoSession session, boolean utf8Expected) {

        // Stored as a Boolean object so that isUtf8Expected can cast it back.
        session.setAttribute(KEY_CAPA_UTF8_EXPECTED, new Boolean(utf8Expected));
    }

    public static final byte[] getLatin1Bytes(String value) {
        return getBytes(value,"ISO-8859-1");
    }

    public static final String getLatin1String(byte[] bytes) {
        return getString(bytes,"ISO-8859-1");
    }

    public static final byte[] getAsciiBytes(String value) {
        return getBytes(value,"US-ASCII");
    }

    public static final String getAsciiString(byte[] bytes) {
        return getString(bytes,"US-ASCII");
    }

    public static final String getUtf8String(byte[] bytes) {
        return getString(bytes,"UTF-8");
    }

    public static final byte[] getUtf8Bytes(String value) {
        return getBytes(value,"UTF-8");
    }

    public static final byte[] getBytes(String value) {
        byte[] bs;

        try {
            // A null value yields null without a charset lookup, so the fallback in the catch only
            // ever runs for a non-null value.
            bs = (value == null ? null : value.getBytes(CHARSET));
        } catch (UnsupportedEncodingException uee) {
            log.error("getBytes: invalid encoding: value=[" + value + "]",uee);
            bs = value.getBytes();
        }

        return bs;
    }

    public static final String getString(byte[] bytes) {
        String s;

        try {
            s = new String(bytes,CHARSET);
        } catch (UnsupportedEncodingException uee) {
            log.error("getString: invalid encoding: bytes=[" + HexFormatter.formatHex(bytes) + "]",uee);
            // Reached only when the charset name is unsupported; the bytes are then decoded with
            // the platform default.
            s = (bytes == null ? null : new String(bytes));
        }

        return s;
    }

    public static final String getString(byte[] bytes, String charset) {
        String s;

        try {
            s = new String(bytes,charset);
        } catch (UnsupportedEncodingException uee) {
            log.error("getString: invalid (" + charset + ") encoding: bytes=[" + HexFormatter.formatHex(bytes) + "]",uee);
            s = (bytes == null ? null : new String(bytes));
        }

        return s;
    }

    public static final byte[] getBytes(String value, String charset) {
        byte[] bs;

        try {
            bs = (value == null ? null : value.getBytes(charset));
        } catch (UnsupportedEncodingException uee) {
            log.error("getBytes: invalid (" + charset + ") encoding: value=[" + value + "]",uee);
            bs = value.getBytes();
        }

        return bs;
    }

}
