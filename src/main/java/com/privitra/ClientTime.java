package com.privitra;

/**
 * The 8 bytes after the header of a Remote Credential Guard payload buffer, kept as they came.
 */
public class ClientTime {
	public final byte[] value;

	public ClientTime(byte[] value) {
		this.value = value;
	}
}
