package com.privitra;

import net.renvatec.utils.DataView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from streams.
 */
public class StreamReader {
	/**
	 * Exactly length bytes; EOFException at the end of the stream.
	 */
	public static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		DataView.readFully(in, data, 0, length);
		return data;
	}
}
