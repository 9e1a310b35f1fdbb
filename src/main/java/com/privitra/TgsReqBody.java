package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The Authenticator (RFC 4120 5.5.1) of a TGS or AP request, under the field names the TGS
 * request file gives it: pvno (authenticator-vno), serviceName and realm (the client), till
 * (ctime), kdcOptions (cusec), encKey (subkey), nonce (seq-number), encryptedAuth (cksum).
 */
public class TgsReqBody {
	public int pvno;
	public int kdcOptions;
	public int nonce;
	public PrincipalName serviceName;
	public Realm realm;
	public KerberosTime till;
	public EncryptionKey encKey;
	public EncryptedData encryptedAuth;

	/** The DER of the Authenticator ([APPLICATION 2]). */
	public byte[] encode() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(0, new ASN1Integer(pvno)));
		v.add(new DERTaggedObject(1, new DERGeneralString(realm.toString())));
		v.add(new DERTaggedObject(2, serviceName.toDerSequence()));
		if (encryptedAuth != null) {
			v.add(new DERTaggedObject(3, ASN1Primitive.fromByteArray(encryptedAuth.encodeChecksum())));
		}
		v.add(new DERTaggedObject(4, new ASN1Integer(kdcOptions)));
		v.add(new DERTaggedObject(5, till.toAsn1()));
		if (encKey != null) {
			v.add(new DERTaggedObject(6, ASN1Primitive.fromByteArray(encKey.encode())));
		}
		v.add(new DERTaggedObject(7, new ASN1Integer(nonce & 0xffffffffL)));
		return new DERTaggedObject(true, BERTags.APPLICATION, 2, new DERSequence(v)).getEncoded();
	}
}
