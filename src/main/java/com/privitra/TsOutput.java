package com.privitra;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DER values to a stream; the caller flushes the stream.
 */
public class TsOutput {
	/** The stream written to. */
	public OutputStream stream;

	public TsOutput(OutputStream stream) {
		this.stream = stream;
	}

	/** Writes the encoded value. */
	public void write(byte[] der) throws IOException {
		stream.write(der);
	}
}
