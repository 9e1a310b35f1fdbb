package com.privitra;

/**
 * An ASN.1 OCTET STRING.
 */
public class AsnOctetString {
	/** The content bytes. */
	public byte[] octets;

	AsnOctetString(byte[] octets) {
		this.octets = octets;
	}
}
