package com.privitra;

import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Reads a tagged ASN.1 element out of a sequence element.
 */
public final class AsnTaggedFactory {
	private AsnTaggedFactory() {
	}

	/** The element as a tagged one; IllegalArgumentException when it is not tagged. */
	public static AsnTagged from(Object element) {
		if (element instanceof AsnTagged) {
			return (AsnTagged) element;
		}
		return new AsnTagged(ASN1TaggedObject.getInstance(element));
	}
}
