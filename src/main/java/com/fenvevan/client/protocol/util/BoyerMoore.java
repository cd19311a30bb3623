package com.fenvevan.client.protocol.util;

import java.nio.ByteBuffer;

/**
 * Finds a fixed byte pattern in a ByteBuffer (Boyer-Moore-Horspool). It reads with absolute
 * indexes and does not move the buffer position.
 */
public class BoyerMoore {

    private final byte[] pattern;
    private final int[] skip = new int[256];

    public BoyerMoore(String pattern) {
        this.pattern = MXitCharSet.getLatin1Bytes(pattern);
        int m = this.pattern.length;
        for (int i = 0; i < skip.length; i++) {
            skip[i] = m;
        }
        for (int i = 0; i < m - 1; i++) {
            skip[this.pattern[i] & 0xff] = m - 1 - i;
        }
    }

    /**
     * Returns the index of the first match lying in [start, end), or -1 when there is none. End is
     * cut at the buffer limit.
     */
    public int search(ByteBuffer buf, int start, int end) {
        int m = pattern.length;
        int last = Math.min(end, buf.limit()) - m;
        int i = Math.max(start, 0);
        while (i <= last) {
            int j = m - 1;
            while (j >= 0 && buf.get(i + j) == pattern[j]) {
                j--;
            }
            if (j < 0) {
                return i;
            }
            i += skip[buf.get(i + m - 1) & 0xff];
        }
        return -1;
    }
}
