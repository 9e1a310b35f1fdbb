package com.privitra;

import java.io.IOException;


import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * A KDC reply (AS-REP or TGS-REP, RFC 4120 5.4.2): its PA-DATA, ticket and encrypted part. A
 * KRB-ERROR in its place throws KerberosException with the error code.
 */
public abstract class KerberosReply extends KerberosMessage {
	public EncryptedData encodedReply;
	public Ticket ticket;
	/** The PA-DATA of the reply as (type, value) pairs. */
	public ASN1Sequence padata;

	public KerberosReply(int messageType) {
		super(messageType);
	}

	@Override
	public void decode(byte[] bytes) throws KerberosException, IOException {
		ASN1Primitive p = ASN1Primitive.fromByteArray(bytes);
		int tag = p instanceof ASN1TaggedObject ? ((ASN1TaggedObject) p).getTagNo() : -1;
		ASN1Primitive[] f = ByteUtils.fields(p);
		if (tag == KrbMessageType.KRB_ERROR.getValue()) {
			KerberosException e = new KerberosException("KDC error " + ASN1Integer.getInstance(f[6]).intValueExact()
					+ (f[11] == null ? "" : ": " + f[11]));
			e.errorCode = ASN1Integer.getInstance(f[6]).intValueExact();
			e.eData = f[12] == null ? null : ASN1OctetString.getInstance(f[12]).getOctets();
			throw e;
		}
		if (tag != messageType) {
			throw new KerberosException("Unexpected Kerberos message " + tag);
		}
		padata = f[2] == null ? null : ASN1Sequence.getInstance(f[2]);
		ticket = new Ticket(f[5].getEncoded());
		encodedReply = new EncryptedData();
		encodedReply.decode(ASN1Sequence.getInstance(f[6]));
	}

	/** The value of the reply's PA-DATA of the type, or null. */
	public byte[] padataValue(int type) {
		if (padata != null) {
			for (Object o : padata) {
				ASN1Sequence pa = ASN1Sequence.getInstance(o);
				ASN1Primitive[] f;
				try {
					f = ByteUtils.fields(pa);
				} catch (IOException e) {
					continue;
				}
				if (ASN1Integer.getInstance(f[1]).intValueExact() == type) {
					return ASN1OctetString.getInstance(f[2]).getOctets();
				}
			}
		}
		return null;
	}
}
