package com.privitra;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The inner elements of a constructed ASN.1 value (a SEQUENCE, or the content of an explicit tag).
 */
public class AsnConstructed {
	final ASN1Encodable[] items;

	AsnConstructed(ASN1Encodable[] items) {
		this.items = items;
	}

	/** The elements in order, as BouncyCastle ASN.1 objects. */
	public Enumeration<Object> elements() {
		return Collections.enumeration(Arrays.<Object>asList((Object[]) items));
	}
}
