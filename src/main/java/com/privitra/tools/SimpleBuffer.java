package com.privitra.tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * A fixed buffer that each read() refills from the stream: data holds length bytes.
 */
public class SimpleBuffer implements BufferInterface {
	public final byte[] data;
	public int length;
	private final InputStream in;

	public SimpleBuffer(int size, InputStream in) {
		this.data = new byte[size];
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		length = in.read(data, 0, data.length);
		return length;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
