package com.privitra;

import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * A context-tagged ASN.1 element.
 */
public class AsnTagged {
	/** The tag number. */
	public int tagNo;
	final ASN1TaggedObject object;

	AsnTagged(ASN1TaggedObject object) {
		this.object = object;
		this.tagNo = object.getTagNo();
	}
}
