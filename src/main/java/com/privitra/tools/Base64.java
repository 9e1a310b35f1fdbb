package com.privitra.tools;

import java.util.Arrays;

/**
 * Standard Base64 (RFC 4648, with padding) through java.util.Base64.
 */
public class Base64 {
	/**
	 * The bytes as Base64 text.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * length bytes of data from offset as Base64 text.
	 */
	public static String encode(byte[] data, int offset, int length) {
		return encode(Arrays.copyOfRange(data, offset, offset + length));
	}
}
