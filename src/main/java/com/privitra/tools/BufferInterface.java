package com.privitra.tools;

import java.io.IOException;

/**
 * A buffer refilled from a stream.
 */
public interface BufferInterface {
	/** Reads the next bytes; answers their number, -1 at the end of the stream. */
	public int read() throws IOException;

	/** The number of bytes of the last read, -1 at the end. */
	public int getLength();

	public byte[] getData();
}
