package com.fenvevan.client.protocol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Strings in multimedia chunks: a 2-byte big-endian length followed by the (modified) UTF-8
 * bytes, the form DataOutputStream.writeUTF writes and DataInputStream.readUTF reads.
 */
public class UTF8 {

    /**
     * Returns the length-prefixed bytes of value; null gives an empty string.
     */
    public static byte[] getBytes(String value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bos).writeUTF(value == null ? "" : value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Reads one length-prefixed string at the buffer position and moves past it. Never returns
     * null; a short buffer throws BufferUnderflowException.
     */
    public static String getString(ByteBuffer buf) {
        int len = buf.getShort() & 0xffff;
        byte[] bytes = new byte[len + 2];
        bytes[0] = (byte) (len >> 8);
        bytes[1] = (byte) len;
        buf.get(bytes, 2, len);
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
