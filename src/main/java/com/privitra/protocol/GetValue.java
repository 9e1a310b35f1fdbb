package com.privitra.protocol;

/**
 * Gives the raw bytes stored under a key.
 */
public interface GetValue {
	public byte[] getBytes(String key);
}
