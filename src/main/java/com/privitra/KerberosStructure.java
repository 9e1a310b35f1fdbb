package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A Kerberos ASN.1 structure that decodes from a SEQUENCE and encodes to DER.
 */
public interface KerberosStructure {
	void decode(ASN1Sequence sequence) throws IOException;

	byte[] encode() throws IOException;
}
