/*
 * Builds the DER encoding of a Kerberos AP request from a ticket taken out of KerberosCredentials,
 * optional AP options, and an authenticator that callers set on the public field before calling
 * encode. Version and message type start at 5 and the AP request value.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;


import org.bouncycastle.asn1.ASN1Sequence;

public final class KerberosApRequest implements KerberosStructure {

	private int protocolVersion = 5;
	private int messageType = KrbMessageType.KRB_AP_REQ.getValue();
	private ApOptions apOptions;
	private Ticket ticket;
	public EncryptedData authenticator;
	public EncryptionKey subkey;

	public KerberosApRequest() {
	}

	public KerberosApRequest(TicketSource credentials) throws KerberosException, IOException {
		apOptions = new ApOptions();
		// The credentials argument must be a KerberosCredentials instance, otherwise this cast
		// throws ClassCastException.
		this.ticket = ((KerberosCredentials)credentials).ticket;
	}
	
	public KerberosApRequest(TicketProvider credentials, ApOptions apOptions) throws KerberosException, IOException {
		this.apOptions = apOptions;
		this.ticket = ((KerberosCredentials)credentials).ticket;
	}
		
	public Object clone() {
		KerberosApRequest apReq = new KerberosApRequest();
		apReq.apOptions = (ApOptions)apOptions.clone();
		apReq.ticket = (Ticket)ticket.clone();
		// apOptions, ticket and authenticator must all be non-null here, because each is cloned
		// without a check; only subkey may be absent.
		apReq.authenticator = (EncryptedData)authenticator.clone();
		if (subkey != null)
			apReq.subkey = subkey.copy();
		return apReq;
	}
	
	@Override
	public void decode(ASN1Sequence sequence) throws IOException {
	}

	@Override
	public byte[] encode() throws IOException {
		DerWriter versionStream = new DerWriter();
		versionStream.putInteger(BigInteger.valueOf(protocolVersion));

		DerWriter bodyStream = new DerWriter();
		// Each field is wrapped in a constructed tag with class byte 0x80, the ASN.1
		// context-specific class: 0 for the version and 1 for the message type, then 2 to 4 for
		// the optional fields, which are left out when null.
		bodyStream.write(DerTag.create((byte)0x80, true, (byte)0), versionStream);

		DerWriter typeStream = new DerWriter();
		typeStream.putInteger(BigInteger.valueOf(messageType));

		bodyStream.write(DerTag.create((byte)0x80, true, (byte)1), typeStream);

		if (apOptions != null)
			bodyStream.write(DerTag.create((byte)0x80, true, (byte)2), apOptions.flags.encode());
		if (ticket != null)
			bodyStream.write(DerTag.create((byte)0x80, true, (byte)3), ticket.encode());
		if (authenticator != null)
			bodyStream.write(DerTag.create((byte)0x80, true, (byte)4), authenticator.encode());

		DerWriter sequenceStream = new DerWriter();
		sequenceStream.write((byte)0x30, bodyStream);

		DerWriter messageStream = new DerWriter();
		// The sequence is wrapped in an application-class tag (0x40) whose number is the message
		// type itself.
		messageStream.write(DerTag.create((byte)0x40, true, (byte)messageType), sequenceStream);

		return messageStream.toByteArray();
	}

}
