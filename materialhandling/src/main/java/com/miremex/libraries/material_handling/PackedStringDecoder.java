/*
 * Rebuilds a string from a long array whose first element seeds java.util.Random. Each later
 * element is XORed with the next random long, written into bytes low byte first, decoded as UTF8,
 * and cut at the first NUL character.
 */
package com.miremex.libraries.material_handling;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class PackedStringDecoder {

  private final static String CHARSET_NAME = new String(new char[]{'U', 'T', 'F', '8'});

  private final String value;

  /**
   * Writes at most eight bytes and stops at the array end, so the last word may be partly written.
   */
  private final static void writeLong(long value, byte[] bytes, int startIndex) {
    final int end = Math.min(bytes.length, startIndex + 8);
    for (int i = startIndex; i < end; i++) {
      bytes[i] = (byte) value;
      value >>= 8;
    }
  }

  PackedStringDecoder(long[] encoded) {
    final int length = encoded.length;
    final byte[] bytes = new byte[8 * (length - 1)];
    final long randomSeed = encoded[0];
    final Random random = new Random(randomSeed);
    for (int i = 1; i < length; i++) {
      final long adder = random.nextLong();
      long current = encoded[i] ^ adder;
      writeLong(current, bytes, 8 * (i - 1));
    }
    String decoded;
    try {
      decoded = new String(bytes, CHARSET_NAME);
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }

    // Trailing zero bytes decode to NUL, so cutting here drops the padding.
    final int indexOfTerminate = decoded.indexOf('\0');
    value = indexOfTerminate != -1 ? decoded.substring(0, indexOfTerminate) : decoded;
  }

  @Override
  public String toString() {
    return value;
  }
}
