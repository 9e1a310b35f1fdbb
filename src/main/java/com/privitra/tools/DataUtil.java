package com.privitra.tools;

/**
 * Big-endian numbers in byte arrays.
 */
public class DataUtil {
	public static long getBigEndian64(byte[] data, int offset) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (data[offset + i] & 0xff);
		}
		return v;
	}

	public static long getBigEndian32(byte[] data, int offset) {
		return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static void setBigEndian64(byte[] data, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
	}
}
