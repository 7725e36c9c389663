package com.miremex.libraries.pedestrian;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Decodes a string stored as a random seed followed by masked long values.
 * Each value is XOR-ed with the next number of the seeded generator, its bytes are
 * read in UTF-8 and the text is cut at the first zero character.
 */
final class PackedText {
    private static final String CHARSET_NAME;

    /**
     * Writes up to 8 bytes of l in little-endian order, stopping at the end of the array.
     */
    private static final void writeLongBytes(final long l, final byte[] bytes, final int offset) {
        long value = l;
        for (int i = offset, min = Math.min(bytes.length, offset + 8); i < min; i++) {
            bytes[i] = (byte)value;
            value >>= 8;
        }
    }


    /**
     * Returned string.
     */
    private final String text;

    PackedText(final long[] values) {
        final int n = values.length;
        // The first value is the seed and carries no text, so n values give 8 * (n - 1) bytes.
        final byte[] bytes = new byte[8 * (n - 1)];
        long v = values[0];
        final Random r = new Random(v);
        for (int i = 1; i < n; i++) {
            // Keys must be drawn in value order. The seed alone fixes the sequence, so skipping or
            // reordering a draw breaks every later value.
            long key = r.nextLong();
            writeLongBytes(values[i] ^ key, bytes, 8 * (i - 1));
        }
        final String fullStr;
        try {
            fullStr = new String(bytes, CHARSET_NAME);
        } catch (UnsupportedEncodingException error) {
            // A missing charset is treated as impossible, because the platform always supports
            // UTF-8.
            throw new AssertionError(error);
        }
        final int charPos = fullStr.indexOf(0);
        text = (charPos != -1) ? fullStr.substring(0, charPos) : fullStr;
    }





    @Override
    public String toString() {
        return text;
    }

    static {
        final char[] utf8Charset = {'U', 'T', 'F', '8'};
        CHARSET_NAME = new String(utf8Charset);
    }
}
