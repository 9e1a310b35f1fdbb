package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A Kerberos Ticket ([APPLICATION 1], RFC 4120 5.3) kept as its DER; only the KDC and the service
 * read its inside.
 */
public class Ticket implements Cloneable {
	public byte[] encoded;

	public Ticket() {
	}

	public Ticket(byte[] encoded) {
		this.encoded = encoded;
	}

	/** Keeps the first element of the sequence (the ticket). */
	public void decode(ASN1Sequence sequence) throws IOException {
		ASN1Encodable first = sequence.getObjectAt(0);
		encoded = first.toASN1Primitive().getEncoded();
	}

	public byte[] encode() {
		return encoded;
	}

	@Override
	public Object clone() {
		return new Ticket(encoded.clone());
	}
}
