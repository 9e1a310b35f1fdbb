package net.renvatec.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A view on a byte buffer.
 */
public class DataView {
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
