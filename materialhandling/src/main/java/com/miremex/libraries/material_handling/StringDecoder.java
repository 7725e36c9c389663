/*
 * Rebuilds a string from a long array. The first element seeds java.util.Random, and each later
 * element is XORed with the next random long and laid out low byte first. The bytes are decoded
 * with the charset in CHARSET_NAME and cut at the first NUL character.
 */
package com.miremex.libraries.material_handling;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class StringDecoder {

    private static final String CHARSET_NAME;
    static {
        final char[] chars = new char[] { 85, 84, 70, 56 };
        CHARSET_NAME = new String(chars);
    }

    /**
     * Writes the low byte first, at most 8 bytes, and stops at the end of the array.
     */
    private static final void writeLongBytes (long value, byte[] output, int offset) {
         final int end = Math.min(output.length, offset + 8);
         for (int i = offset; i < end; i++) {
             output[i] = (byte) value;
             value >>= 8;
         }
    }

    private final String value;

    StringDecoder(final long[] encode){
        final int length = encode.length;
        // Eight bytes for each element after the seed. An empty array gives a negative size and
        // throws.
        final byte[] bytes = new byte[8 * (length-1)];

        final long seed = encode[0];
        final Random random = new Random(seed);

        for (int i = 1; i < length; i++) {
            final long xor = random.nextLong();
            final long value = encode[i] ^ xor;
            writeLongBytes(value, bytes, 8 * (i-1));
        }

        String tempValue;
        try {
            tempValue = new String(bytes, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        // cut the result at the first zero character
        final int indexOfZero = tempValue.indexOf(0);
        this.value = (indexOfZero != -1) ? tempValue.substring(0, indexOfZero) : tempValue;
    }

    @Override
    public String toString() {
        return value;
    }
}
