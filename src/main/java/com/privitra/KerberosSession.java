package com.privitra;

/**
 * Kerberos context of a CredSSP authentication: the client's realm and name, the smart card
 * PIN and AuthPack relayed by the client, the PKINIT reply key and the KDC session.
 */
public class KerberosSession {
	public KerberosRealm realm;
	/** Smart card logon (PKINIT) rather than a password. */
	public boolean smartCard;
	public String user;
	public String clientPrincipal;
	public String pin;
	public byte[] authPack;
	public EncryptionKey replyKey;
	public final Object replyKeyLock = new Object();
	public volatile boolean replyKeyReceived;
	/** The KDC reply whose session key the shared-key operations use. */
	public KdcReply session;

	/** Parses a user principal name; Kerberos comes with the Kerberos issue. */
	public String parsePrincipal(String upn) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** Checks an encrypted key of Remote Credential Guard; Kerberos comes with the Kerberos issue. */
	public byte[] validateEncryptedKey(byte[] data) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** Encrypts a Remote Credential Guard payload; Kerberos comes with the Kerberos issue. */
	public byte[] encryptPayload(byte[] data) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** Computes the TGS request checksum; Kerberos comes with the Kerberos issue. */
	public byte[] computeTgsChecksum(byte[] data, EncryptionKey key, KerberosKey checksumType) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** Encrypts with a key; Kerberos comes with the Kerberos issue. */
	public byte[] encrypt(byte[] data, EncryptionKey key, KeyType keyType) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** Decrypts with a key; Kerberos comes with the Kerberos issue. */
	public byte[] decrypt(byte[] data, EncryptionKey key, KeyType keyType) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}

	/** A KDC reply as far as it is kept: its decrypted part. */
	public static class KdcReply {
		public EncKdcReplyPart encPart;
	}

	/** The decrypted part of a KDC reply: the session key. */
	public static class EncKdcReplyPart {
		public EncryptionKey key;
	}
}
