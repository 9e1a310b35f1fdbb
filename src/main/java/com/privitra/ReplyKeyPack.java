package com.privitra;

/**
 * PKINIT ReplyKeyPack (RFC 4556): the reply key and the checksum over the AS request.
 */
public class ReplyKeyPack {
	public EncryptionKey replyKey;
	public Checksum asChecksum;
}
