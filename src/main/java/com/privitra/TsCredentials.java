package com.privitra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * CredSSP TSCredentials with TSPasswordCreds (MS-CSSP 2.2.1.2): the credentials sent to the
 * server at the end of the authentication.
 */
public class TsCredentials {
	private final String domain;
	private final String user;
	private final String password;

	public TsCredentials(String domain, String user, String password) {
		this.domain = domain;
		this.user = user;
		this.password = password;
	}

	/** DER of TSCredentials with credType 1 (password); null strings are sent empty. */
	public byte[] encode() throws IOException {
		DERSequence passwordCreds = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, utf16(domain)),
				new DERTaggedObject(true, 1, utf16(user)),
				new DERTaggedObject(true, 2, utf16(password)) });
		DERSequence credentials = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, new ASN1Integer(1)),
				new DERTaggedObject(true, 1, new DEROctetString(passwordCreds.getEncoded(ASN1Encoding.DER))) });
		return credentials.getEncoded(ASN1Encoding.DER);
	}

	private static DEROctetString utf16(String s) {
		return new DEROctetString(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE));
	}
}
