/*
 * Reads bytes from the buffer's position as Latin-1 chars until the terminator, which is consumed
 * but not returned, or until the buffer runs out.
 */
package com.fenvevan.client.protocol.util;

import java.nio.ByteBuffer;

/**
 * Parse util.
 * 
 */
public class ParseUtil {

    public static String readUntil(ByteBuffer buf, char termCh) {
        StringBuffer sb = new StringBuffer();
        char ch;

        while (buf.hasRemaining()) {
            ch = (char)(buf.get() & 0xFF);
            if (ch == termCh) {
                break;
            }

            sb.append(ch);
        }

        return sb.toString();
    }

}
