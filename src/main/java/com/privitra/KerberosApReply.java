/*
 * Parses a DER-encoded Kerberos AP reply. It unwraps the outer application-tagged object to its
 * sequence, then fills the inherited protocol version and message type and the encrypted part from
 * context tags 0, 1 and 2. encryptedAuthPart is only set after decode has run.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;


import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

public final class KerberosApReply extends KerberosMessage {

	public EncryptedData encryptedAuthPart;
	public EncApRepPart ticketPart;

	public KerberosApReply() {
		super(KrbMessageType.KRB_AP_REP.getValue());
	}

	@Override
	public void decode(byte[] bytes) throws KerberosException, IOException {
		// application tag and universal sequence
		DLSequence sequence = (DLSequence)((ASN1TaggedObject)ASN1Primitive.fromByteArray(bytes)).getBaseObject();

		// parse all elements of the sequence
		ASN1TaggedObject taggedObject;
		for (Enumeration ee = sequence.getObjects(); ee.hasMoreElements();) {
			// Tags other than 0, 1 and 2 fall through the switch and are skipped. An element that
			// is not a tagged object makes getInstance throw.
			taggedObject = DERTaggedObject.getInstance(ee.nextElement());
			switch (taggedObject.getTagNo()) {
				case 0:
					protocolVersion = ASN1Integer.getInstance(taggedObject, true).getValue().intValue();
					break;
				case 1:
					messageType = ASN1Integer.getInstance(taggedObject, true).getValue().intValue();
					break;
				case 2:
					DLSequence seq = (DLSequence)taggedObject.getBaseObject();
					encryptedAuthPart = new EncryptedData();
					encryptedAuthPart.decode(seq);
					break;
			}
		}
		
	}

}
