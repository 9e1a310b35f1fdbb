package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Kerberos EncryptionKey (RFC 4120): key type and key bytes.
 */
public class EncryptionKey {
	/** The encryption type. */
	public int keyType;
	public byte[] keyValue;

	/**
	 * Reads keytype [0] and keyvalue [1]; the fields may also sit inside a SEQUENCE element of
	 * the given value (the content of an explicit tag).
	 */
	public void decode(AsnConstructed value) throws IOException {
		Enumeration<Object> elements = value.elements();
		while (elements.hasMoreElements()) {
			Object element = elements.nextElement();
			if (element instanceof org.bouncycastle.asn1.ASN1Sequence) {
				decode(AsnSequence.from(element));
				continue;
			}
			AsnTagged field = AsnTaggedFactory.from(element);
			switch (field.tagNo) {
			case 0:
				keyType = AsnInteger.from(field).getValue().intValue();
				break;
			case 1:
				Object content = AsnTaggedContent.unwrap(field);
				if (!(content instanceof AsnOctetString)) {
					throw new IOException("EncryptionKey: OCTET STRING expected");
				}
				keyValue = ((AsnOctetString) content).octets;
				break;
			default:
				break;
			}
		}
	}
}
