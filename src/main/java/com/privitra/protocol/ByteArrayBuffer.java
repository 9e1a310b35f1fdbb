package com.privitra.protocol;

import java.util.Arrays;

/**
 * A growable byte buffer; the position is the end of the data written so far.
 */
public class ByteArrayBuffer {
	private byte[] data;
	private int position;

	public ByteArrayBuffer(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		ensure(position);
		this.position = position;
	}

	private void ensure(int size) {
		if (size > data.length) {
			data = Arrays.copyOf(data, Math.max(size, data.length * 2));
		}
	}

	public void add(byte b) {
		ensure(position + 1);
		data[position++] = b;
	}

	public void addByets(byte[] bytes) {
		ensure(position + bytes.length);
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	public byte get(int index) {
		return data[index];
	}

	/**
	 * Compares the bytes from..to with an ASCII string, ignoring case; with trim, blanks around
	 * the bytes are skipped first.
	 */
	public boolean equalsAsciiIgnoreCase(String s, int from, int to, boolean trim) {
		if (trim) {
			while (from < to && isBlank(data[from])) from++;
			while (to > from && isBlank(data[to - 1])) to--;
		}
		if (s == null || to - from != s.length()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (Character.toLowerCase((char) (data[from + i] & 0xff)) != Character.toLowerCase(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isBlank(byte b) {
		return b == ' ' || b == '\t';
	}

	public byte[] getBytes(int from, int to, boolean trim) {
		if (trim) {
			while (from < to && isBlank(data[from])) from++;
			while (to > from && isBlank(data[to - 1])) to--;
		}
		return Arrays.copyOfRange(data, from, to);
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, position);
	}

	/**
	 * Removes the bytes from..to and moves the later bytes down.
	 */
	public void delete(int from, int to) {
		System.arraycopy(data, to, data, from, position - to);
		position -= to - from;
	}

	public void reset() {
		position = 0;
	}
}
