package com.privitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One record of a recording: [big-endian int size][big-endian int time in ms][size bytes], the
 * bytes being a 2-byte little-endian type and its payload.
 */
public class er {
	/** Size of the data */
	public int a;
	/** Time in ms from the start */
	public int b;
	/** Type and payload; null after the last record */
	public byte[] a_3;

	/**
	 * Reads the next record; at the end of the stream a_3 is null.
	 */
	public void a(DataInputStream in) throws IOException {
		try {
			a = in.readInt();
		} catch (EOFException e) {
			a_3 = null;
			return;
		}
		b = in.readInt();
		a_3 = new byte[a];
		in.readFully(a_3);
	}

	public void a(DataOutputStream out) throws IOException {
		out.writeInt(a);
		out.writeInt(b);
		out.write(a_3, 0, a);
	}
}
