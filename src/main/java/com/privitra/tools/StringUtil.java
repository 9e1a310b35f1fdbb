/*
 * Converts between strings and bytes under ISO-8859-1, where each char 0 to 255 maps to exactly
 * one byte.
 */
package com.privitra.tools;

import java.nio.charset.StandardCharsets;

/**
 * String and byte conversions.
 */
public class StringUtil {
	public static byte[] toAsciiBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String fromAsciiBytes(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}
}
