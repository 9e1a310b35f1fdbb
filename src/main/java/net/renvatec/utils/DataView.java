package net.renvatec.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A growable byte buffer with a cursor (position), and the start and end of the bytes it holds.
 * Reads and writes move the position; the copy methods address the buffer directly.
 */
public class DataView {
	private byte[] data;
	private int position;
	private int start;
	private int end;

	public DataView(int size) {
		this.data = new byte[size];
	}

	public DataView(byte[] data) {
		this.data = data;
		this.end = data.length;
	}

	/** The next 4 bytes as an unsigned little-endian int. */
	public long readInt32() {
		return getLittleEndian32();
	}

	/** Fills out with the next bytes. */
	public void readRawBytes(byte[] out) {
		getBytes(out);
	}

	private void ensure(int length) {
		if (position + length > data.length) {
			data = Arrays.copyOf(data, Math.max(position + length, data.length * 2));
		}
	}

	private void need(int length) throws IndexOutOfBoundsException {
		if (position + length > data.length) {
			throw new IndexOutOfBoundsException("Read past the buffer: " + (position + length) + " > " + data.length);
		}
	}

	public int getByte() {
		need(1);
		return data[position++] & 0xff;
	}

	public int getLittleEndian16() {
		need(2);
		int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8;
		position += 2;
		return v;
	}

	public long getLittleEndian32() {
		need(4);
		long v = (data[position] & 0xffL) | (data[position + 1] & 0xffL) << 8 | (data[position + 2] & 0xffL) << 16
				| (data[position + 3] & 0xffL) << 24;
		position += 4;
		return v;
	}

	public long getLittleEndian64() {
		return getLittleEndian32() | getLittleEndian32() << 32;
	}

	public int getBigEndian16() {
		need(2);
		int v = (data[position] & 0xff) << 8 | (data[position + 1] & 0xff);
		position += 2;
		return v;
	}

	public long getBigEndian32() {
		return (long) getBigEndian16() << 16 | getBigEndian16();
	}

	public byte[] getBytes(int length) {
		need(length);
		byte[] b = Arrays.copyOfRange(data, position, position + length);
		position += length;
		return b;
	}

	public void getBytes(byte[] dst) {
		need(dst.length);
		System.arraycopy(data, position, dst, 0, dst.length);
		position += dst.length;
	}

	/** The bytes from the position to the end; the position moves to the end. */
	public byte[] getAvailableBytes() {
		return getBytes(Math.max(0, end - position));
	}

	public int getAvailableLen() {
		return end - position;
	}

	public int left() {
		return end - position;
	}

	/** A UTF-16LE string of byteLength bytes, without its trailing NULs. */
	public String getUnicodeString(int byteLength) {
		String s = new String(getBytes(byteLength), StandardCharsets.UTF_16LE);
		int n = s.length();
		while (n > 0 && s.charAt(n - 1) == 0) {
			n--;
		}
		return s.substring(0, n);
	}

	/** A UTF-16LE string of length characters when inChars, else of length bytes. */
	public String getUnicodeString(int length, boolean inChars) {
		return getUnicodeString(inChars ? length * 2 : length);
	}

	/** A NUL-terminated ASCII string; the position moves past the NUL. */
	public String getAscllString() {
		int p = position;
		while (p < end && data[p] != 0) {
			p++;
		}
		String s = new String(data, position, p - position, StandardCharsets.US_ASCII);
		position = p < end ? p + 1 : p;
		return s;
	}

	/** An ASCII string of length bytes, cut at its first NUL. */
	public String getAscllString(int length) {
		String s = new String(getBytes(length), StandardCharsets.US_ASCII);
		int z = s.indexOf(0);
		return z < 0 ? s : s.substring(0, z);
	}

	public byte[] getData() {
		return data;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skipPosition(int length) {
		position += length;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void markEnd() {
		end = position;
	}

	public void markEnd(int end) {
		this.end = end;
	}

	/** Makes room for size bytes and empties the view. */
	public void reset(int size) {
		if (data.length < size) {
			data = new byte[size];
		}
		position = start = end = 0;
	}

	public void setByte(int value) {
		ensure(1);
		data[position++] = (byte) value;
	}

	public void setLittleEndian16(int value) {
		ensure(2);
		data[position++] = (byte) value;
		data[position++] = (byte) (value >> 8);
	}

	public void setLittleEndian32(int value) {
		setLittleEndian16(value);
		setLittleEndian16(value >>> 16);
	}

	public void setLittleEndian64(long value) {
		setLittleEndian32((int) value);
		setLittleEndian32((int) (value >>> 32));
	}

	public void setBigEndian16(int value) {
		ensure(2);
		data[position++] = (byte) (value >> 8);
		data[position++] = (byte) value;
	}

	public void setBigEndian32(int value) {
		setBigEndian16(value >>> 16);
		setBigEndian16(value);
	}

	public void setBytes(byte[] bytes) {
		setBytes(bytes, 0, bytes.length);
	}

	public void setBytes(byte[] bytes, int offset, int length) {
		ensure(length);
		System.arraycopy(bytes, offset, data, position, length);
		position += length;
	}

	/** UTF-16LE, no terminator added. */
	public void setUnicodeString(String s) {
		setBytes(s.getBytes(StandardCharsets.UTF_16LE));
	}

	/** ASCII in length bytes, cut or padded with NULs. */
	public void setAscllString(String s, int length) {
		byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length);
		setBytes(b);
	}

	/** Copies length bytes of src into the buffer at dstPos; the position stays. */
	public void copyFromByteArray(byte[] src, int srcOffset, int dstPos, int length) {
		if (dstPos + length > data.length) {
			data = Arrays.copyOf(data, Math.max(dstPos + length, data.length * 2));
		}
		System.arraycopy(src, srcOffset, data, dstPos, length);
	}

	/** Copies length bytes of the buffer at srcPos into dst; the position stays. */
	public void copyToByteArray(byte[] dst, int dstOffset, int srcPos, int length) {
		System.arraycopy(data, srcPos, dst, dstOffset, length);
	}

	/** The bytes written so far, from the start to the position. */
	public byte[] copyToByteArray() {
		return Arrays.copyOfRange(data, start, Math.max(position, end));
	}

	public void copyFromPacket(DataView src, int srcPos, int dstPos, int length) {
		copyFromByteArray(src.data, srcPos, dstPos, length);
	}

	/** Reads exactly length bytes into data. */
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

	/** Reads length bytes at the position; the position stays. */
	public void readFully(InputStream in, int length) throws IOException {
		ensure(length);
		readFully(in, data, position, length);
	}

	/** Writes the bytes from start to end and flushes. */
	public void sendFully(OutputStream out) throws IOException {
		out.write(data, start, end - start);
		out.flush();
	}

	/** Logs the bytes from start to end in hex when the level is loggable. */
	public void logContent(Logger logger, Level level, String title) {
		if (logger.isLoggable(level)) {
			StringBuilder sb = new StringBuilder(title).append(" (").append(end - start).append(" bytes)");
			for (int i = start; i < end; i++) {
				sb.append((i - start) % 16 == 0 ? "\n" : " ").append(String.format("%02x", data[i]));
			}
			logger.log(level, sb.toString());
		}
	}
}
