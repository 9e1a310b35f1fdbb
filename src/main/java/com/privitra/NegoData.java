/*
 * Encodes and decodes the negotiation tokens of a CredSSP request. toAsn1 wraps each token in its
 * own SEQUENCE as an explicit [0] OCTET STRING, and fromAsn1 reads that shape back, one byte array
 * per item. Any IllegalArgumentException from the BouncyCastle getInstance calls reaches the
 * caller as an IOException.
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * CredSSP NegoData (MS-CSSP 2.2.1.1): the SPNEGO or NTLM tokens of a TSRequest.
 */
public class NegoData {
	public byte[][] tokens;

	public NegoData(byte[][] tokens) {
		this.tokens = tokens;
	}

	/** SEQUENCE OF SEQUENCE { negoToken [0] OCTET STRING }. */
	ASN1Encodable toAsn1() {
		ASN1EncodableVector list = new ASN1EncodableVector();
		for (byte[] token : tokens) {
			// Explicit tagging (true) puts the whole OCTET STRING inside the [0] tag, which is the
			// shape fromAsn1 expects.
			list.add(new DERSequence(new DERTaggedObject(true, 0, new DEROctetString(token))));
		}
		return new DERSequence(list);
	}

	/** Decodes the SEQUENCE OF; an item without negoToken gives a null token. */
	static NegoData fromAsn1(ASN1Encodable value) throws IOException {
		try {
			ASN1Sequence list = ASN1Sequence.getInstance(value);
			// There is one slot per item, so an item with no [0] field keeps its null slot.
			byte[][] tokens = new byte[list.size()][];
			for (int i = 0; i < tokens.length; i++) {
				for (ASN1Encodable field : ASN1Sequence.getInstance(list.getObjectAt(i))) {
					ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(field);
					// Fields with other tag numbers are skipped, and a repeated [0] overwrites the
					// earlier token.
					if (tagged.getTagNo() == 0) {
						tokens[i] = ASN1OctetString.getInstance(tagged, true).getOctets();
					}
				}
			}
			return new NegoData(tokens);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid NegoData", e);
		}
	}
}
