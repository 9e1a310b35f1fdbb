/*
 * Builds the DER of a Kerberos Authenticator from fields the caller sets. toBytes adds the
 * context-tagged fields in tag order, skips the optional ones that are null, and wraps the
 * SEQUENCE in an explicit [APPLICATION 2] tag; pair encodes both the checksum and each
 * authorization-data entry.
 */
package com.privitra;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The Kerberos Authenticator (RFC 4120 5.5.1) a Remote Credential Guard call asks for: the version
 * (messageType), the client's realm and name, the GSS checksum, the time, the subkey, the sequence
 * number (version) and the authorization data.
 */
public class AuthRequest {
	public int messageType, version;
	public KerberosName principal;
	public KerberosRealm realm;
	public CurrentTime time;
	public int microseconds;
	public KerberosKey subkey;
	public AuthDataList authData;
	public Checksum extraData;

	/** The DER of the Authenticator ([APPLICATION 2]). */
	public byte[] toBytes() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(0, new ASN1Integer(messageType)));
		// realm and time have no null check, so both must be set before toBytes.
		v.add(new DERTaggedObject(1, new DERGeneralString(realm.toString())));
		if (principal != null) {
			v.add(new DERTaggedObject(2, principal.principal.toDerSequence()));
		}
		if (extraData != null) {
			v.add(new DERTaggedObject(3, pair(extraData.type, extraData.value)));
		}
		v.add(new DERTaggedObject(4, new ASN1Integer(microseconds)));
		// Integer division drops the sub-second part, for example 5123 milliseconds becomes 5000.
		v.add(new DERTaggedObject(5, new DERGeneralizedTime(new Date(time.seconds / 1000 * 1000))));
		if (subkey != null) {
			v.add(new DERTaggedObject(6, ASN1Primitive.fromByteArray(subkey.encode())));
		}
		// The mask encodes version as unsigned, so -1 becomes 4294967295 rather than a negative
		// INTEGER.
		v.add(new DERTaggedObject(7, new ASN1Integer(version & 0xffffffffL)));
		if (authData != null) {
			ASN1EncodableVector entries = new ASN1EncodableVector();
			for (AuthDataEntry e : authData.entries) {
				entries.add(pair(e.type, e.value));
			}
			v.add(new DERTaggedObject(8, new DERSequence(entries)));
		}
		return new DERTaggedObject(true, BERTags.APPLICATION, 2, new DERSequence(v)).getEncoded();
	}

	/**
	 * Encodes SEQUENCE { [0] INTEGER type, [1] OCTET STRING value }; a null value becomes an empty
	 * OCTET STRING.
	 */
	private static DERSequence pair(int type, byte[] value) {
		return new DERSequence(new DERTaggedObject[] { new DERTaggedObject(0, new ASN1Integer(type)),
				new DERTaggedObject(1, new DEROctetString(value == null ? new byte[0] : value)) });
	}
}
