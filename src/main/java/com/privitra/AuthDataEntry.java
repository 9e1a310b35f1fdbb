package com.privitra;

/**
 * One AuthorizationData entry: ad-type and ad-data.
 */
public class AuthDataEntry {
	public int type;
	public byte[] value;
}
