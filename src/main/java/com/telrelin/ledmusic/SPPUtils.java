package com.telrelin.ledmusic;

public class SPPUtils {
	/**
	 * Returns a new array holding the bytes of a followed by the bytes of b.
	 */
	public static byte[] appendToByteArray(byte[] a, byte[] b) {
		// Either array may be empty, but a null array throws.
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static String BytesToString(byte[] bytes) {
		return BytesToString(bytes, 0, bytes.length);
	}

	/**
	 * Hex text of count bytes from offset, two upper-case digits each, separated by spaces.
	 */
	public static String BytesToString(byte[] bytes, int offset, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + count; i++) {
			if (i > offset)
				sb.append(' ');
			// The & 0xFF mask keeps negative bytes to two digits, so -1 prints FF, not FFFFFFFF.
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
