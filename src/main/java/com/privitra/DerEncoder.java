package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Takes the subjectPublicKey bytes out of a DER SubjectPublicKeyInfo, as CredSSP binds them.
 */
public class DerEncoder {
	/** The subjectPublicKey (the BIT STRING content) after write. */
	public byte[] bytes;

	/** Reads one SubjectPublicKeyInfo and keeps its subjectPublicKey in bytes. */
	public void write(TsInput in) throws IOException {
		try {
			bytes = SubjectPublicKeyInfo.getInstance(in.readTlv()).getPublicKeyData().getBytes();
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid SubjectPublicKeyInfo", e);
		}
	}
}
