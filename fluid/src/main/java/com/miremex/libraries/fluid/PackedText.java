/*
 * Rebuilds a string from an array of longs. The first word seeds java.util.Random, and each later
 * word is XORed with the next nextLong value and written as 8 little-endian bytes. The bytes are
 * then decoded as UTF-8 and cut at the first NUL character.
 */
package com.miremex.libraries.fluid;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class PackedText {
    private static final String CHARSET_NAME = new String(new char[]{'U','T','F','8'});
    private final String text;

    private static final void writeLongBytes(long l, byte[] dest, int offset) {
        // Copies at most 8 bytes, low byte first, and stops at the end of the array.
        final int len = Math.min(dest.length, offset + 8);
        long v = l;
        for (int i = offset; i < len; i++) {
            dest[i] = (byte) v;
            v >>= 8;
        }
    }
    PackedText(long[] words) {
        final int len = words.length;
        // Each word after the seed gives 8 bytes, so three words yield 16 bytes.
        final byte[] data = new byte[8 * (len - 1)];
        final long seed = words[0];
        final Random rng = new Random(seed);
        for (int i = 1; i < len; i++) {
            final long key = rng.nextLong();
            final long bits = key ^ (words[i]);
            writeLongBytes(bits, data, 8*(i-1));
        }
        String str;
        try {
            str = new String(data, CHARSET_NAME);
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
        final int cut = str.indexOf(0);
        this.text = cut != -1 ? str.substring(0, cut) : str;
    }
    @Override
    public String toString() {
        return this.text;
    }
}
