package com.privitra;

/**
 * Kerberos Checksum (RFC 4120): checksum type and value.
 */
public class Checksum {
	public int type;
	public byte[] value;
}
