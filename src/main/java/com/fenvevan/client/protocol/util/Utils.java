package com.fenvevan.client.protocol.util;

/**
 * Small helpers shared by the packet decoders.
 */
public class Utils {

    /**
     * Returns the simple name of the object's class, for messages.
     */
    public static String getClassName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    /**
     * Brings a date of birth into the CCYY-MM-DD form: CCYYMMDD gets its dashes, and '/' or '.'
     * separators become '-'. Anything else, null included, is returned as it is.
     */
    public static String fixDateOfBirth(String dob) {
        if (dob == null) {
            return null;
        }
        String d = dob.trim();
        if (d.length() == 8 && d.matches("\\d{8}")) {
            return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6);
        }
        if (d.matches("\\d{4}[/.-]\\d{2}[/.-]\\d{2}")) {
            return d.substring(0, 4) + "-" + d.substring(5, 7) + "-" + d.substring(8);
        }
        return dob;
    }

    /**
     * Reads a protocol version: a plain number ("74") is taken as it is; a client version string
     * such as "E-5.9.2-Y-brand/model" gives major and minor as one number (59). Anything else gives
     * 0.
     */
    public static int parseVersion(String version) {
        if (version == null) {
            return 0;
        }
        String v = version.trim();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // not a plain number
        }
        String[] parts = v.split("-");
        String number = parts.length > 1 ? parts[1] : parts[0];
        String[] digits = number.split("\\.");
        try {
            int major = Integer.parseInt(digits[0]);
            int minor = digits.length > 1 ? Integer.parseInt(digits[1]) : 0;
            return major * 10 + minor;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A wire boolean is "0" or "1".
     */
    public static boolean isValidBool(String value) {
        return "0".equals(value) || "1".equals(value);
    }

    /**
     * Returns the bytes without a trailing NUL, or the same array when there is none.
     */
    public static byte[] removeNullTerminator(byte[] data) {
        if (data == null || data.length == 0 || data[data.length - 1] != 0) {
            return data;
        }
        byte[] ret = new byte[data.length - 1];
        System.arraycopy(data, 0, ret, 0, ret.length);
        return ret;
    }
}
