package com.miremex.libraries.road;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Decodes a string stored as longs: the first one seeds a {@link Random} whose
 * values are XOR-ed with the rest, and the resulting bytes are read up to the
 * first zero character.
 */
final class EncodedStringDecoder {
	@SuppressWarnings("restriction")
	private static final String charsetName = new String(new char[]{'U','T','F','8'}); 
	private final String value;

	@SuppressWarnings("restriction")
	private static final void packLong(long _long, byte[] _bytes, int _offset) {

        // Writes at most 8 bytes, lowest byte first, and stops early at the array end so a final
        // partial word cannot overflow.
        final int ubound = Math.min(_bytes.length, _offset + Long.SIZE/Byte.SIZE);
        
        for (int i = _offset; i < ubound; ++i) {
        	_bytes[i] = (byte) _long;
        	_long >>= 8;
        }
	}
	
	/**
	 * The first long is the seed and each further long gives 8 bytes, so n longs yield 8*(n-1)
	 * bytes. The seed must match the one used to encode.
	 */
	EncodedStringDecoder(final long[] sn) {
		final int len = sn.length;
        byte[] B = new byte[Long.SIZE/Byte.SIZE * (len-1)];
        Random key = new Random(sn[0]);

        for (int i = 1; i < len; i++) {
			long decoderKey = key.nextLong();
			packLong(sn[i] ^ decoderKey, B, (i-1)*(Long.SIZE/Byte.SIZE));
        }

        String decodedValue;
		try {
			decodedValue = new String(B, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
        
        // Everything from the first zero character onward is dropped. Without a zero character the
        // whole decoded string is kept.
        int i = decodedValue.indexOf(0);
        value = -1 != i ? decodedValue.substring(0, i) : decodedValue;
	}
	
	@Override public String toString(){
		return value;
	}
}
