package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Kerberos EncryptedData (RFC 4120 5.2.9): etype, optional kvno, cipher. The Kerberos files also
 * carry a Checksum in it (cksumtype in etype, the value in cipher).
 */
public class EncryptedData implements Cloneable {
	public int etype;
	/** The key version, or -1 when absent. */
	public int kvno = -1;
	public byte[] cipher;

	/** Reads the DER of an EncryptedData. */
	public void parse(byte[] der) throws IOException {
		try {
			decode(ASN1Sequence.getInstance(der));
		} catch (RuntimeException e) {
			throw new IOException("Invalid EncryptedData", e);
		}
	}

	public void decode(ASN1Sequence sequence) throws IOException {
		ASN1Primitive[] f = ByteUtils.fields(sequence);
		etype = ASN1Integer.getInstance(f[0]).intValueExact();
		kvno = f[1] == null ? -1 : ASN1Integer.getInstance(f[1]).intValueExact();
		cipher = ASN1OctetString.getInstance(f[2]).getOctets();
	}

	/** The DER of the EncryptedData. */
	public byte[] encode() throws IOException {
		ASN1Encodable[] f = kvno < 0
				? new ASN1Encodable[] { new DERTaggedObject(0, new ASN1Integer(etype)), new DERTaggedObject(2, new DEROctetString(cipher)) }
				: new ASN1Encodable[] { new DERTaggedObject(0, new ASN1Integer(etype)), new DERTaggedObject(1, new ASN1Integer(kvno)),
						new DERTaggedObject(2, new DEROctetString(cipher)) };
		return new DERSequence(f).getEncoded();
	}

	/** The DER of the same fields as a Checksum (cksumtype [0], checksum [1]). */
	public byte[] encodeChecksum() throws IOException {
		return new DERSequence(new ASN1Encodable[] { new DERTaggedObject(0, new ASN1Integer(etype)),
				new DERTaggedObject(1, new DEROctetString(cipher)) }).getEncoded();
	}

	@Override
	public Object clone() {
		EncryptedData d = new EncryptedData();
		d.etype = etype;
		d.kvno = kvno;
		d.cipher = cipher == null ? null : cipher.clone();
		return d;
	}
}
