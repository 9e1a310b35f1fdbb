package com.privitra;

/**
 * A Kerberos key given with its type.
 */
public class KerberosKey {
	public KeyType keyType;
	public byte[] keyValue;

	public KerberosKey(KeyType keyType, byte[] keyValue) {
		this.keyType = keyType;
		this.keyValue = keyValue;
	}
}
