package com.privitra;

/**
 * An EncryptionKey given by its encryption type, as the Remote Credential Guard calls carry it.
 */
public class KerberosKey extends EncryptionKey {

	public KerberosKey(KeyType keyType, byte[] keyValue) {
		this.keyType = keyType.value;
		this.keyValue = keyValue;
	}
}
