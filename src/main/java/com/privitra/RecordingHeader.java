package com.privitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 64-byte header of a recording: the tag (4 ASCII bytes, such as RDPV, VNCV or SSHV) at 0, a
 * format version byte at 4, width, height and colour (or font size) as big-endian shorts at 5, 7
 * and 9, the start time at 11 and the duration in ms at 19, both big-endian longs; the rest is
 * zero.
 */
public class RecordingHeader {
	public static final int SIZE = 64;

	/** Tag */
	public String tag = "";
	/** Width */
	public int width;
	/** Height */
	public int height;
	/** Colour depth or font size */
	public int color;
	/** Start time in ms */
	public long startTime;
	/** Duration in ms */
	public long duration;

	public void read(DataInputStream in) throws IOException {
		byte[] data = new byte[SIZE];
		in.readFully(data);
		ByteBuffer buf = ByteBuffer.wrap(data);
		tag = new String(data, 0, 4, StandardCharsets.US_ASCII);
		width = buf.getShort(5) & 0xffff;
		height = buf.getShort(7) & 0xffff;
		color = buf.getShort(9) & 0xffff;
		startTime = buf.getLong(11);
		duration = buf.getLong(19);
	}

	public void write(DataOutputStream out) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(SIZE);
		byte[] tagBytes = tag.getBytes(StandardCharsets.US_ASCII);
		buf.put(tagBytes, 0, Math.min(4, tagBytes.length));
		buf.put(4, (byte) 1);
		buf.putShort(5, (short) width);
		buf.putShort(7, (short) height);
		buf.putShort(9, (short) color);
		buf.putLong(11, startTime);
		buf.putLong(19, duration);
		out.write(buf.array());
	}

	@Override
	public String toString() {
		return tag + " " + width + "x" + height + " color:" + color + " start:" + startTime + " duration:" + duration;
	}
}
