package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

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
			if (element instanceof ASN1Sequence) {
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

	/** Reads keytype [0] and keyvalue [1] from a BouncyCastle SEQUENCE (or one wrapped in a SEQUENCE). */
	public void decode(ASN1Sequence sequence) throws IOException {
		ASN1Primitive[] f = ByteUtils.fields(sequence);
		keyType = ASN1Integer.getInstance(f[0]).intValueExact();
		keyValue = ASN1OctetString.getInstance(f[1]).getOctets();
	}

	/** The DER of the EncryptionKey. */
	public byte[] encode() throws IOException {
		return new DERSequence(new ASN1Encodable[] { new DERTaggedObject(0, new ASN1Integer(keyType)),
				new DERTaggedObject(1, new DEROctetString(keyValue)) }).getEncoded();
	}

	public EncryptionKey copy() {
		EncryptionKey k = new EncryptionKey();
		k.keyType = keyType;
		k.keyValue = keyValue == null ? null : keyValue.clone();
		return k;
	}
}
