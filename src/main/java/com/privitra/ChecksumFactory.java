package com.privitra;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;

/**
 * Keyed checksums for the Kerberos messages (the checksum carried in an EncryptedData's cipher
 * and etype fields).
 */
public final class ChecksumFactory {
	private ChecksumFactory() {
	}

	public static ChecksumType typeOf(int type) {
		return ChecksumType.fromValue(type);
	}

	public static EncryptedData compute(byte[] data, ChecksumType type, EncryptionKey key, KeyUsage usage)
			throws KerberosException {
		return ByteUtils.computeChecksum(type, data, key.keyValue, usage);
	}
}
