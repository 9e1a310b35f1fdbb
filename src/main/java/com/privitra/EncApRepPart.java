package com.privitra;

/**
 * The decrypted part of an AP reply (EncAPRepPart, RFC 4120 5.5.2): the acceptor's time, its
 * subkey and its first sequence number.
 */
public class EncApRepPart {
	public KerberosTime ctime;
	public int cusec;
	public EncryptionKey subKey;
	public int seqNum;
}
