/*
 * Reads tag-length-value encoded fields in sequence from a byte array through one shared cursor,
 * idx. Each typed getter calls parseTL, which consumes the tag byte, checks it against the
 * expected tag, reads the length and returns the end index of the content. The getter then reads
 * the content and leaves idx past it. Optional fields are tested with peekOptType before reading,
 * and skipTLV or skipUntil move the cursor over fields that are not read. A tag mismatch or an
 * out-of-range length throws a RuntimeException.
 */
package com.fenvevan.markup.emoticon;

import java.io.UnsupportedEncodingException;

public class ASNDecoder {

    public static final int CONTEXT_SENSITIVE = 0x80;

    protected static final int APPLICATION = 0x40;

    protected static final int CONSTRUCTED = 0x20;

    protected static final int INTEGER = 0x02;

    protected static final int BOOLEAN = 0x01;

    protected static final int OCTET_STRING = 0x04;

    protected static final int UTF8_STRING = 0x0C;

    protected static final int ENUMERATED = 0x0A;

    protected static final int DATA_START = 4;

    protected byte[] data;

    protected int idx;

    public ASNDecoder(byte[] indata) {
        this.data = indata;
    }

    protected String buildHex(int start, int idx, boolean isEndIdx) {
        return "";
    }

    protected void debugTagLen(int tag, int len, int orgLen) {
    }

    public final boolean getBoolean() {
        return getBoolean(BOOLEAN);
    }

    public boolean getBoolean(int type) {
        int endIdx = parseTL(type);
        int len = endIdx - idx;
        if (len != 1) {
            throw new RuntimeException("Expected len=1, for boolean at idx=" + idx);
        }
        // Any non-zero content byte reads as true.
        boolean value = data[idx++] == 0 ? false : true;

        return value;
    }

    public final int getEnum() {
        return getInteger(ENUMERATED);
    }

    public final int getInteger() {
        return getInteger(INTEGER);
    }

    public int getInteger(int type) {
        int endIdx = parseTL(type);
        int value = 0;
        int len = endIdx - idx;
        // sign-extend from the first content byte
        for (value = (data[idx] < 0) ? -1 : 0; len > 0; len--) {
            // Example: content bytes 0xFF 0x10 start from -1, stay at -1 after the first byte,
            // then become -240, the signed value of 0xFF10.
            value = value << 8 | data[idx++] & 0xFF;
        }
        return value;
    }

    public byte[] getOctetString() {
        return getOctetString(OCTET_STRING);
    }

    public byte[] getOctetString(int type) {
        int endIdx = parseTL(type);
        int len = endIdx - idx;
        byte[] ostring = new byte[len];

        System.arraycopy(data, idx, ostring, 0, len);
        idx = endIdx;
        return ostring;
    }

    public final int getType() {
        int type = data[idx++] & 0xFF;
        return type;
    }

    public String getUTF8String() {
        return getUTF8String(UTF8_STRING);
    }

    public String getUTF8String(int type) {
        int endIdx = parseTL(type);
        String utf8;
        try {
            // Decodes from idx up to the end index returned by parseTL; the fallback uses the
            // platform charset.
            utf8 = new String(data, idx, endIdx - idx, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            utf8 = new String(data, idx, endIdx - idx);
        }
        idx = endIdx; // skip past end index
        return utf8;
    }

    public int len() {
        // Example: 0x05 is a short length of 5, while 0x82 0x01 0x2C is the long form with two
        // length bytes, giving 0x012C = 300.
        int len = data[idx++];
        // long form: the low 7 bits give the number of length bytes that follow
        if (len < 0) {
            len &= 0x7F;
            int olen = 0;
            while (len-- > 0) {
                olen = (olen << 8) + (data[idx++] & 0xFF);
            }
            return olen;
        }
        return len;
    }

    public final int parseTL(int mbType) {
        int type = getType();
        if (type != mbType) {
            throw new RuntimeException("expected(0x" + Integer.toHexString(mbType) + ") got(0x"
                    + Integer.toHexString(data[idx - 1]) + ") idx=" + (idx - 1));
        }
        int len = len();
        // Rejects negative lengths and lengths that run past the end of the data, so the returned
        // end index stays within the array.
        if (len < 0 || len > data.length - idx) {
            throw new RuntimeException("invalid len=" + len + " at idx=" + idx + " for data of " + data.length + " bytes");
        }
        int j = idx + len;

        return j;
    }

    public final boolean peekOptType(int expected, int endidx) {
        // peek at an optional type before endidx
        return (idx < endidx && peekType() == expected);
    }

    public final int peekType() {
        // Returns -1 at the end of the data, which matches no tag byte.
        return (idx < data.length) ? (data[idx] & 0xFF) : -1;
    }

    public void skipHeader() {

        setIdx(DATA_START);/* skip the message header */
    }

    protected final void setIdx(int toidx) {
        idx = toidx;
    }

    public void skipTLV() {
        int type = peekType();
        // parseTL is given the peeked tag, so any tag passes and only the length is used to jump
        // past the content.
        int j = parseTL(type);
        idx = j;
    }

    public void skipUntil(int endidx) {
        // Throws when earlier reads already went past endidx, so an overrun of a container is
        // reported rather than rewound.
        if (idx > endidx) {
            throw new RuntimeException("parsed " + (idx - endidx) + " bytes beyond " + idx);
        }
        idx = endidx;
    }
}
