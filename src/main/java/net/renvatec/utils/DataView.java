package net.renvatec.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A view on a byte buffer.
 */
public class DataView {
	private final byte[] data;
	private int position;

	public DataView(byte[] data) {
		this.data = data;
	}

	/**
	 * The next 4 bytes as an unsigned little-endian int.
	 */
	public long readInt32() {
		long v = (data[position] & 0xffL) | (data[position + 1] & 0xffL) << 8 | (data[position + 2] & 0xffL) << 16
				| (data[position + 3] & 0xffL) << 24;
		position += 4;
		return v;
	}

	/**
	 * Fills out with the next bytes.
	 */
	public void readRawBytes(byte[] out) {
		System.arraycopy(data, position, out, 0, out.length);
		position += out.length;
	}

	/**
	 * Reads exactly length bytes into data.
	 */
	public static void readFully(InputStream in, byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(data, offset, length);
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
			length -= n;
		}
	}
}
