package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 SEQUENCE over BouncyCastle.
 */
public class AsnSequence extends AsnConstructed {

	AsnSequence(ASN1Sequence sequence) {
		super(sequence.toArray());
	}

	/** Decodes DER bytes that hold a SEQUENCE. */
	public static AsnSequence parse(byte[] der) throws IOException {
		ASN1Primitive primitive = ASN1Primitive.fromByteArray(der);
		if (!(primitive instanceof ASN1Sequence)) {
			throw new IOException("ASN.1 SEQUENCE expected");
		}
		return new AsnSequence((ASN1Sequence) primitive);
	}

	/** The content of an explicit tag, as a one-element constructed value. */
	public static AsnConstructed fromTagged(AsnTagged tagged) {
		return new AsnConstructed(new ASN1Encodable[] { tagged.object.getExplicitBaseObject() });
	}

	/** A SEQUENCE element (a BouncyCastle object or an AsnSequence). */
	public static AsnSequence from(Object element) {
		if (element instanceof AsnSequence) {
			return (AsnSequence) element;
		}
		return new AsnSequence(ASN1Sequence.getInstance(element));
	}
}
