/*
 * Renders strings, byte arrays and ByteBuffers as a hex dump: rows of sixteen two-digit hex bytes
 * with a zero-padded offset, a dash after the eighth byte and a printable-ASCII column. The String
 * and byte[] entry points add a header and cap output at MAX_FORMAT_HEX_CHARS bytes, then delegate
 * to the four-argument byte[] method, which does all row layout; the returning overloads just wrap
 * a fresh StringBuffer.
 */
package com.fenvevan.client.protocol.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Formats the hex form of a string.
 * 
 */
public class HexFormatter {

    public static String formatHex(String input) {
        StringBuffer buf = new StringBuffer();
        formatHex(input, buf);
        return buf.toString();
    }

    public static String formatHex(byte[] input) {
        StringBuffer buf = new StringBuffer();
        formatHex(input, buf);
        return buf.toString();
    }

    public static String formatHex(byte[] input, int begin, int end) {
        StringBuffer buf = new StringBuffer();
        formatHex(input, begin, end, buf);
        return buf.toString();
    }

    /**
     * Copies the remaining bytes and then puts the position back, so the caller can still read the
     * same bytes afterwards.
     */
    public static String formatHex(ByteBuffer buf) {
        int pos = buf.position();
        byte[] input = new byte[buf.remaining()];
        buf.get(input);
        ((Buffer) buf).position(pos);

        return formatHex(input);
    }

    public static void formatHex(String input, StringBuffer buf) {
        ByteBuffer bb = ByteBuffer.allocate(input.length() * 2);
        int i;
        char ch;
        char[] chars = input.toCharArray();
        for (i = 0; i < chars.length; i++) {
            ch = chars[i];
            // Each char gives its low byte, plus its high byte only when that is nonzero, so 'A'
            // gives 41 and U+0141 gives 41 01; the buffer is sized for two bytes per char.
            bb.put((byte) (ch & 0x00FF));
            if ((ch & 0xFF00) != 0) {
                bb.put((byte) ((ch & 0xFF00) >> 8));
            }
        }

        ((Buffer) bb).flip();

        byte[] bytes = new byte[bb.limit()];
        bb.get(bytes);

        formatHex(bytes, buf);
    }

    public static void formatHex(String input, int begin, int end, StringBuffer buf) {
        int tend = Math.min(end, input.length());
        int total = tend - begin;
        // Clamps the end to the string length, then to at most 256 bytes past begin; total keeps
        // the count before the 256 cap for the header.
        tend = Math.min(tend, MAX_FORMAT_HEX_CHARS + begin);
        int actual = tend - begin;

        buf.append("--hex dump " + actual + " of " + total + " bytes--\n");

        byte[] bytes = MXitCharSet.getLatin1Bytes(input.substring(begin, tend));

        formatHex(bytes, 0, bytes.length, buf);
    }

    public static void formatHex(byte[] input, StringBuffer buf) {
        // A null array appends nothing, not even the header.
        if (input == null) {
            return;
        }
        int tend;
        int total = input.length;
        tend = Math.min(MAX_FORMAT_HEX_CHARS, input.length);
        buf.append("--hex dump " + tend + " of " + total + " bytes--\n");
        formatHex(input, 0, tend, buf);
    }

    public static void formatHex(byte[] input, int begin, int end, StringBuffer buf) {
        int k, value, len;
        String hex;
        StringBuffer ascii = new StringBuffer();
        for (k = begin; (k < input.length) && (k < end); k++) {
            value = input[k];
            if (value < 0) {
                value = value + 256;
            }

            hex = Integer.toHexString(value);
            if (value >= 32 && value <= 126) {
                ascii.append((char) value);
            }
            else {
                ascii.append(".");
            }

            // Starts a row every sixteen bytes with the offset counted from begin and left-padded
            // to five digits, for example 00016: .
            if (((k - begin) % 16) == 0) {
                String count = Integer.toString(k - begin);
                for (int j = 0; j < (5 - count.length()); j++) {
                    buf.append("0");
                }
                buf.append((k - begin) + ": ");
            }

            if (hex.length() == 1) {
                buf.append("0");
            }
            buf.append(hex);
            buf.append(' ');

            // True when k-begin is 7, 23 and so on, placing the dash after the eighth byte of each
            // row.
            if (((k - begin + 9) % 16) == 0) {
                buf.append("- ");
            }

            if (((k - begin + 1) % 16) == 0) {
                buf.append(" ");
                buf.append(ascii);
                ascii.delete(0, ascii.length());
                buf.append('\n');
            }
        }
        // A short last row is padded with three spaces per missing byte, plus two more when the
        // dash never printed, so its ASCII column lines up; this row ends without a newline.
        if (ascii.length() != 0) {
            len = ascii.length();
            if (len <= 8) {
                ascii.insert(0, "  ");
            }
            ascii.insert(0, " ");
            for (int j = 0; j < 16 - len; j++) {
                ascii.insert(0, "   ");
            }
            buf.append(ascii);
        }
    }

    private static int MAX_FORMAT_HEX_CHARS = 256;
}
