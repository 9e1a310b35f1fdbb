package com.privitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One record of a recording: [big-endian int size][big-endian int time in ms][size bytes], the
 * bytes being a 2-byte little-endian type and its payload.
 */
public class RecordingRecord {
	/** Size of the data */
	public int size;
	/** Time in ms from the start */
	public int time;
	/** Type and payload; null after the last record */
	public byte[] data;

	/**
	 * Reads the next record; at the end of the stream data is null.
	 */
	public void read(DataInputStream in) throws IOException {
		try {
			size = in.readInt();
		} catch (EOFException e) {
			data = null;
			return;
		}
		time = in.readInt();
		data = new byte[size];
		in.readFully(data);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(size);
		out.writeInt(time);
		out.write(data, 0, size);
	}
}
