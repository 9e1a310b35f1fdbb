package com.privitra;

/**
 * The 8 bytes after the client time of a Remote Credential Guard payload buffer, kept as they came.
 */
public class ServerTime {
	public final byte[] value;

	public ServerTime(byte[] value) {
		this.value = value;
	}
}
