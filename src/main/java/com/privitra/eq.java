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
public class eq {
	public static final int SIZE = 64;

	/** Tag */
	public String a = "";
	/** Width */
	public int a_3;
	/** Height */
	public int b;
	/** Colour depth or font size */
	public int c;
	/** Start time in ms */
	public long startTime;
	/** Duration in ms */
	public long a_4;

	public void a(DataInputStream in) throws IOException {
		byte[] data = new byte[SIZE];
		in.readFully(data);
		ByteBuffer buf = ByteBuffer.wrap(data);
		a = new String(data, 0, 4, StandardCharsets.US_ASCII);
		a_3 = buf.getShort(5) & 0xffff;
		b = buf.getShort(7) & 0xffff;
		c = buf.getShort(9) & 0xffff;
		startTime = buf.getLong(11);
		a_4 = buf.getLong(19);
	}

	public void a(DataOutputStream out) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(SIZE);
		byte[] tag = a.getBytes(StandardCharsets.US_ASCII);
		buf.put(tag, 0, Math.min(4, tag.length));
		buf.put(4, (byte) 1);
		buf.putShort(5, (short) a_3);
		buf.putShort(7, (short) b);
		buf.putShort(9, (short) c);
		buf.putLong(11, startTime);
		buf.putLong(19, a_4);
		out.write(buf.array());
	}

	@Override
	public String toString() {
		return a + " " + a_3 + "x" + b + " color:" + c + " start:" + startTime + " duration:" + a_4;
	}
}
