package com.privitra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import net.renvatec.utils.DataView;

/**
 * Reads whole DER values (tag, length, contents) from a stream, one at a time, without reading
 * past the value.
 */
public class TsInput {
	private final InputStream in;

	public TsInput(InputStream in) {
		this.in = in;
	}

	public TsInput(byte[] data) {
		this(new ByteArrayInputStream(data));
	}

	/** Reads the next DER value and answers all of its bytes. */
	public byte[] readTlv() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream(8);
		int tag = next();
		header.write(tag);
		if ((tag & 0x1f) == 0x1f) {
			int b;
			do {
				b = next();
				header.write(b);
			} while ((b & 0x80) != 0);
		}
		int first = next();
		header.write(first);
		int length;
		if (first < 0x80) {
			length = first;
		} else {
			int count = first & 0x7f;
			if (count == 0 || count > 4) {
				throw new IOException("Unsupported DER length form: 0x" + Integer.toHexString(first));
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				int b = next();
				header.write(b);
				length = (length << 8) | b;
			}
		}
		byte[] head = header.toByteArray();
		byte[] tlv = new byte[head.length + length];
		System.arraycopy(head, 0, tlv, 0, head.length);
		DataView.readFully(in, tlv, head.length, length);
		return tlv;
	}

	private int next() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
