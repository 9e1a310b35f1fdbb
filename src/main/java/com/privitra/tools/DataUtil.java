/*
 * Reads and writes fixed-width integers at an offset in a byte array, masking each byte with 0xff
 * so a negative byte does not spread its sign into the result. There are no bounds checks beyond
 * Java's own, so an offset too close to the end throws ArrayIndexOutOfBoundsException.
 */
package com.privitra.tools;

/**
 * Big- and little-endian numbers in byte arrays.
 */
public class DataUtil {
	public static long getBigEndian64(byte[] data, int offset) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (data[offset + i] & 0xff);
		}
		return v;
	}

	public static int getBigEndian16(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	public static long getBigEndian32(byte[] data, int offset) {
		// The result is a long so that values of 2^31 and above stay positive: bytes ff ff ff ff
		// give 4294967295.
		return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static void setBigEndian64(byte[] data, int offset, long value) {
		for (int i = 7; i >= 0; i--) {
			// Fills from offset+7 back to offset, taking the lowest byte each time, so the value
			// 0x0102 ends with the bytes 01 02.
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static void setLittleEndian32(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >>> (8 * i));
		}
	}

	public static int getLittleEndian16(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
	}

	public static long getLittleEndian32(byte[] data, int offset) {
		// The upper half is widened to long before the shift; bytes 01 00 00 80 give 0x80000001.
		return getLittleEndian16(data, offset) | ((long) getLittleEndian16(data, offset + 2) << 16);
	}

	public static long getLittleEndian64(byte[] data, int offset) {
		return getLittleEndian32(data, offset) | (getLittleEndian32(data, offset + 4) << 32);
	}
}
