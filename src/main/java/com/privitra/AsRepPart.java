/*
 * Decodes the decrypted part of an AS reply from DER. ByteUtils.fields indexes the explicitly
 * tagged fields by tag number, and decode keeps only the session key [0], the nonce [2] and the
 * optional renew-till [8].
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The decrypted part of an AS reply (EncKDCRepPart, RFC 4120 5.4.2): session key, nonce and
 * renew-till.
 */
public class AsRepPart {
	public EncryptionKey sessionKey;
	public int nonce;
	public KerberosTime renewTill;

	public void decode(byte[] bytes) throws IOException, KerberosException {
		ASN1Primitive[] f = ByteUtils.fields(bytes);
		sessionKey = new EncryptionKey();
		sessionKey.decode(ASN1Sequence.getInstance(f[0]));
		// intValueExact throws when the nonce does not fit in an int.
		nonce = ASN1Integer.getInstance(f[2]).intValueExact();
		// Tag 8 is optional, so renewTill is set only when the reply carries it.
		if (f[8] != null) {
			renewTill = new KerberosTime(ASN1GeneralizedTime.getInstance(f[8]).getTimeString());
		}
	}
}
