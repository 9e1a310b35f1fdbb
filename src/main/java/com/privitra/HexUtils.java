package com.privitra;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hexadecimal text of bytes, for logs.
 */
public final class HexUtils {
	private HexUtils() {
	}

	/** Lower-case hex of the bytes; "null" for null. */
	public static String toHex(byte[] data) {
		return data == null ? "null" : Hex.toHexString(data);
	}
}
