/*
 * Parses a signed integer in a given radix straight from bytes in a ByteBuffer or array without
 * building a String, returning -1 instead of throwing on malformed or overflowing input. Both
 * overloads share one algorithm: the value builds up as a negative number so Integer.MIN_VALUE
 * fits, and it is negated at the end for positive input.
 */
package com.fenvevan.client.protocol.util;

import java.nio.ByteBuffer;

/**
 * Parse int.
 * 
 */
public final class ParseInt {

    public static int parseInt(ByteBuffer buf, int start, int length, final int radix)
            throws NumberFormatException {
        int parsed = -1;

        int result = 0;
        boolean negative = false;
        int i = start;
        // length is compared with the absolute index i, so it acts as an exclusive end position;
        // it equals a count only when start is 0. Zero or less returns -1.
        int max = length;
        if (max > 0) {
            int limit;
            if (buf.get(i) == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                i++;
            }
            else {
                limit = -Integer.MAX_VALUE;
            }
            int multmin = limit / radix;
            int digit;
            if (i < max) {
                // Bytes widen to int, so values from 0x80 up are negative and Character.digit
                // rejects them.
                digit = Character.digit(buf.get(i++), radix);
                if (digit < 0) {
                    return parsed;
                }
                result = -digit;
            }
            for (; i < max;) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(buf.get(i++), radix);
                if (digit < 0) {
                    return parsed;
                }
                // Overflow guard, radix 10 and positive: multmin is -214748364; for "2147483648"
                // the result reaches -2147483640 after multiplying, which is below limit+digit
                // (-2147483639), so -1 is returned.
                if (result < multmin) {
                    return parsed;
                }
                result *= radix;
                if (result < limit + digit) {
                    return parsed;
                }
                result -= digit;
            }
            if (negative) {
                // With start 0, a lone "-" leaves i at 1 and the result stays -1; the input "-1"
                // also parses to -1, the same as the failure value.
                if (i > 1) {
                    parsed = result;
                }
            }
            else {
                parsed = -result;
            }
        }

        return parsed;
    }

    /**
     * Same steps as the ByteBuffer overload, indexing the array instead; that overload uses
     * absolute get(int), so neither one moves a buffer position.
     */
    public static int parseInt(byte[] buf, int start, int length, final int radix)
            throws NumberFormatException {
        int parsed = -1;

        int result = 0;
        boolean negative = false;
        int i = start;
        int max = length;
        if (max > 0) {
            int limit;
            if (buf[i] == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                i++;
            }
            else {
                limit = -Integer.MAX_VALUE;
            }
            int multmin = limit / radix;
            int digit;
            if (i < max) {
                digit = Character.digit(buf[i++], radix);
                if (digit < 0) {
                    return parsed;
                }
                result = -digit;
            }
            for (; i < max;) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(buf[i++], radix);
                if (digit < 0) {
                    return parsed;
                }
                if (result < multmin) {
                    return parsed;
                }
                result *= radix;
                if (result < limit + digit) {
                    return parsed;
                }
                result -= digit;
            }
            if (negative) {
                if (i > 1) {
                    parsed = result;
                }
            }
            else {
                parsed = -result;
            }
        }

        return parsed;
    }
}
