package com.privitra;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Takes the value out of an explicit tag.
 */
public final class AsnTaggedContent {
	private AsnTaggedContent() {
	}

	/**
	 * The tagged value: an AsnOctetString, AsnInteger or AsnSequence, or the BouncyCastle object
	 * for other types.
	 */
	public static Object unwrap(AsnTagged tagged) {
		ASN1Object inner = tagged.object.getExplicitBaseObject();
		if (inner instanceof ASN1OctetString) {
			return new AsnOctetString(((ASN1OctetString) inner).getOctets());
		}
		if (inner instanceof ASN1Integer) {
			return new AsnInteger(((ASN1Integer) inner).getValue());
		}
		if (inner instanceof ASN1Sequence) {
			return new AsnSequence((ASN1Sequence) inner);
		}
		return inner;
	}
}
