package com.privitra;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * An ASN.1 INTEGER.
 */
public class AsnInteger {
	private final BigInteger value;

	AsnInteger(BigInteger value) {
		this.value = value;
	}

	/** The INTEGER inside an explicit tag. */
	public static AsnInteger from(AsnTagged tagged) {
		return new AsnInteger(ASN1Integer.getInstance(tagged.object, true).getValue());
	}

	public BigInteger getValue() {
		return value;
	}
}
