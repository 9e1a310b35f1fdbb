package com.privitra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.renvatec.kerberos.internal.KerbLogonSubmitType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * CredSSP TSCredentials (MS-CSSP 2.2.1.2): the credentials sent to the server at the end of the
 * authentication, TSPasswordCreds or, for Remote Credential Guard, TSRemoteGuardCreds.
 */
public class TsCredentials {
	/** KERB_LOGON_FLAG_REDIRECTED: the tickets of a logon redirected from the client. */
	private static final int REDIRECTED = 2;
	private final String domain;
	private final String user;
	private final String password;
	private Ticket serviceTicket;
	private Ticket tgt;
	private EncryptionKey tgtKey;
	private PrincipalName client;
	private PrincipalName krbtgt;

	public TsCredentials(String domain, String user, String password) {
		this.domain = domain;
		this.user = user;
		this.password = password;
	}

	/** Remote Credential Guard: the service ticket, the client's TGT (krbtgt) and its session key. */
	public TsCredentials(Ticket serviceTicket, Ticket tgt, EncryptionKey tgtKey, PrincipalName client, PrincipalName krbtgt) {
		this(null, null, null);
		this.serviceTicket = serviceTicket;
		this.tgt = tgt;
		this.tgtKey = tgtKey;
		this.client = client;
		this.krbtgt = krbtgt;
	}

	/**
	 * DER of TSCredentials: credType 6 (remote guard) with tickets, else credType 1 (password);
	 * null strings are sent empty.
	 */
	public byte[] encode() throws IOException {
		if (serviceTicket != null) {
			DERSequence logon = new DERSequence(new ASN1Encodable[] {
					new DERTaggedObject(true, 0, new DEROctetString("Kerberos".getBytes(StandardCharsets.UTF_16LE))),
					new DERTaggedObject(true, 1, new DEROctetString(ticketLogon(serviceTicket.encode(), krbCred()))) });
			return encode(6, new DERSequence(new DERTaggedObject(true, 0, logon)));
		}
		DERSequence passwordCreds = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, utf16(domain)),
				new DERTaggedObject(true, 1, utf16(user)),
				new DERTaggedObject(true, 2, utf16(password)) });
		return encode(1, passwordCreds);
	}

	private static byte[] encode(int credType, DERSequence creds) throws IOException {
		DERSequence credentials = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, new ASN1Integer(credType)),
				new DERTaggedObject(true, 1, new DEROctetString(creds.getEncoded(ASN1Encoding.DER))) });
		return credentials.getEncoded(ASN1Encoding.DER);
	}

	/** KERB_TICKET_LOGON, 64-bit: LE32 type 10, flags, the two lengths; LE64 offsets (32, 32 + first); the service ticket, the KRB-CRED. */
	public static byte[] ticketLogon(byte[] serviceTicket, byte[] krbCred) {
		return ByteBuffer.allocate(32 + serviceTicket.length + krbCred.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(KerbLogonSubmitType.KERB_TICKET_LOGON.getValue()).putInt(REDIRECTED).putInt(serviceTicket.length)
				.putInt(krbCred.length).putLong(32).putLong(32 + serviceTicket.length).put(serviceTicket).put(krbCred).array();
	}

	/**
	 * KRB-CRED (RFC 4120 5.8.1) of the TGT; its EncKrbCredPart unencrypted (etype 0) with the
	 * KrbCredInfo: key, prealm, pname, srealm, sname.
	 */
	private byte[] krbCred() throws IOException {
		DERSequence info = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, ASN1Primitive.fromByteArray(tgtKey.encode())),
				new DERTaggedObject(1, new DERGeneralString(client.realm.toString())),
				new DERTaggedObject(2, client.toDerSequence()),
				new DERTaggedObject(8, new DERGeneralString(krbtgt.realm.toString())),
				new DERTaggedObject(9, krbtgt.toDerSequence()) });
		EncryptedData encPart = new EncryptedData();
		encPart.cipher = new DERTaggedObject(true, BERTags.APPLICATION, KrbMessageType.KRB_CRED_ENC_PART.getValue(),
				new DERSequence(new DERTaggedObject(0, new DERSequence(info)))).getEncoded();
		return new DERTaggedObject(true, BERTags.APPLICATION, KrbMessageType.KRB_CRED.getValue(), new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, new ASN1Integer(5)),
				new DERTaggedObject(1, new ASN1Integer(KrbMessageType.KRB_CRED.getValue())),
				new DERTaggedObject(2, new DERSequence(ASN1Primitive.fromByteArray(tgt.encode()))),
				new DERTaggedObject(3, ASN1Primitive.fromByteArray(encPart.encode())) })).getEncoded();
	}

	private static DEROctetString utf16(String s) {
		return new DEROctetString(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE));
	}
}
