/*
 * Builds a string from an array of longs. The first long seeds a java.util.Random. Each later long
 * is XORed with the next random long and packed into 8 bytes. The bytes are decoded as UTF-8 and
 * cut at the first zero byte, and toString returns the result.
 */
package com.miremex.libraries.rail;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class EncodedName {

    /**
     * The charset name is assembled from single characters rather than written as a literal.
     */
    private static final String SU = new String(new char[]{'U', 'T', 'F', '8'});
    private final String value;

    EncodedName(long[] parts) {
        int len = parts.length;
        // Holds 8 bytes for each element after the seed; an empty array fails at this allocation
        // because the size becomes -8.
        byte[] bytes = new byte[8 * (len - 1)];
        long seed = parts[0];
        // The same seed always yields the same sequence of longs, so each XOR mask can be
        // reproduced.
        Random r = new Random(seed);
        for (int i = 1; i < len; i++) {
            long add = r.nextLong();
            packLong(parts[i] ^ add, bytes, 8 * (i - 1));
        }

        String tmp;
        try {
            tmp = new String(bytes, SU);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        // Zero bytes pad the last 8-byte block when the text is shorter, so everything from the
        // first zero on is dropped.
        int n = tmp.indexOf(0);
        this.value = n != -1 ? tmp.substring(0, n) : tmp;
    }

    public @Override
    String toString() {
        return this.value;
    }

    private static final void packLong(long x, byte[] b, int off) {
        // Writes least significant byte first and stops at the array end; e.g. x = 0x0102 puts
        // 0x02 at off, 0x01 at off+1 and zeros after.
        int sz = Math.min(b.length, off + 8);
        for (int i = off; i < sz; i++) {
            b[i] = (byte) x;
            x >>= 8;
        }
    }

}
