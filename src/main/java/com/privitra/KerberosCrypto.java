package com.privitra;

import java.security.SecureRandom;

import net.renvatec.kerberos.internal.KeyUsage;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Kerberos cryptography (RFC 3961/3962) through kerb-crypto: keys from a password and salt,
 * random keys, encryption and decryption with a key usage, keyed checksums.
 */
public final class KerberosCrypto {
	private static final SecureRandom RANDOM = new SecureRandom();

	private KerberosCrypto() {
	}

	private static EncTypeHandler handler(int etype) throws KerberosException {
		try {
			return EncryptionHandler.getEncHandler(etype);
		} catch (KrbException | IllegalArgumentException e) {
			throw new KerberosException("Unsupported encryption type " + etype, e);
		}
	}

	/**
	 * The key of the encryption type from the password, salt and string-to-key parameters (for
	 * AES the iteration count, 4 bytes; null for the default).
	 */
	public static EncryptionKey stringToKey(String password, String salt, int etype, byte[] params) throws KerberosException {
		EncryptionKey key = new EncryptionKey();
		key.keyType = etype;
		try {
			key.keyValue = handler(etype).str2key(password, salt, params);
		} catch (KrbException e) {
			throw new KerberosException("string-to-key failed", e);
		}
		return key;
	}

	/** A random key of the encryption type. */
	public static EncryptionKey randomKey(int etype) throws KerberosException {
		EncTypeHandler h = handler(etype);
		byte[] seed = new byte[h.keyInputSize()];
		RANDOM.nextBytes(seed);
		EncryptionKey key = new EncryptionKey();
		key.keyType = etype;
		try {
			key.keyValue = h.random2Key(seed);
		} catch (KrbException e) {
			throw new KerberosException("random-to-key failed", e);
		}
		return key;
	}

	public static EncryptedData encrypt(byte[] plain, EncryptionKey key, KeyUsage usage) throws KerberosException {
		EncryptedData data = new EncryptedData();
		data.etype = key.keyType;
		data.cipher = encrypt(plain, key, usage.getValue());
		return data;
	}

	/** Encrypts with the key under the usage number. */
	public static byte[] encrypt(byte[] plain, EncryptionKey key, int usage) throws KerberosException {
		try {
			return handler(key.keyType).encrypt(plain, key.keyValue, usage);
		} catch (KrbException e) {
			throw new KerberosException("Encryption failed", e);
		}
	}

	public static byte[] decrypt(EncryptedData data, EncryptionKey key, KeyUsage usage) throws KerberosException {
		if (data.etype != key.keyType) {
			throw new KerberosException("Encryption type " + data.etype + " does not fit key type " + key.keyType);
		}
		return decrypt(data.cipher, key, usage.getValue());
	}

	/** Decrypts with the key under the usage number; a wrong key fails the integrity check. */
	public static byte[] decrypt(byte[] cipher, EncryptionKey key, int usage) throws KerberosException {
		try {
			return handler(key.keyType).decrypt(cipher, key.keyValue, usage);
		} catch (KrbException | RuntimeException e) {
			throw new KerberosException("Decryption failed", e);
		}
	}

	/** The checksum type that goes with keys of the encryption type. */
	public static int checksumTypeOf(int etype) throws KerberosException {
		return handler(etype).checksumType().getValue();
	}

	/** The keyed checksum of the data. */
	public static byte[] checksum(int type, byte[] data, byte[] key, int usage) throws KerberosException {
		try {
			return CheckSumHandler.getCheckSumHandler(type).checksumWithKey(data, key, usage);
		} catch (KrbException | RuntimeException e) {
			throw new KerberosException("Checksum type " + type + " failed", e);
		}
	}
}
