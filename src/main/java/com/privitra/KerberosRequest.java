package com.privitra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import net.renvatec.kerberos.type.KdcOption;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * A KDC request (AS-REQ or TGS-REQ, RFC 4120 5.4.1): fillBody builds the KDC-REQ-BODY
 * (requestFlags) from the configuration, encode puts it with the PA-DATA into the message.
 */
public abstract class KerberosRequest extends KerberosMessage {
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Already encoded request bytes, if given. */
	public byte[] encoded;
	public KerberosConfig config;
	/** The service the ticket is asked for (sname). */
	public PrincipalName targetName;
	/** The KDC-REQ-BODY, once fillBody has run. */
	public ASN1Sequence requestFlags;
	public final BodyEncoder bodyEncoder = new BodyEncoder();
	/** The nonce of the body, which the reply must repeat. */
	public int nonce;
	private boolean pac;

	public KerberosRequest(int messageType) {
		super(messageType);
	}

	/** The owner of the request (the client for AS, the server for TGS). */
	public abstract PrincipalName getPrincipalName();

	/** Builds the KDC-REQ-BODY: options, cname (AS only), realm, sname, till, nonce, etypes. */
	public void fillBody(boolean pac, KerberosTime renewTill, TicketPart[] addlTickets) throws IOException {
		this.pac = pac;
		int options = 0;
		for (KdcOption o : config.options) {
			options |= o.mask();
		}
		nonce = RANDOM.nextInt() & 0x7fffffff;
		ASN1EncodableVector body = new ASN1EncodableVector();
		body.add(new DERTaggedObject(0, new DERBitString(new byte[] { (byte) (options >>> 24), (byte) (options >>> 16),
				(byte) (options >>> 8), (byte) options })));
		if (messageType == KrbMessageType.KRB_AS_REQ.getValue()) {
			body.add(new DERTaggedObject(1, getPrincipalName().toDerSequence()));
		}
		body.add(new DERTaggedObject(2, new DERGeneralString(targetName.realm.toString())));
		body.add(new DERTaggedObject(3, targetName.toDerSequence()));
		body.add(new DERTaggedObject(5, KerberosTime.now().plus(config.lifetime).toAsn1()));
		if (renewTill != null) {
			body.add(new DERTaggedObject(6, renewTill.toAsn1()));
		}
		body.add(new DERTaggedObject(7, new ASN1Integer(nonce)));
		ASN1EncodableVector etypes = new ASN1EncodableVector();
		for (int e : config.etypes) {
			etypes.add(new ASN1Integer(e));
		}
		body.add(new DERTaggedObject(8, new DERSequence(etypes)));
		if (addlTickets != null && addlTickets.length > 0) {
			ASN1EncodableVector tickets = new ASN1EncodableVector();
			for (TicketPart t : addlTickets) {
				tickets.add(ASN1Primitive.fromByteArray(t.encode()));
			}
			body.add(new DERTaggedObject(11, new DERSequence(tickets)));
		}
		requestFlags = new DERSequence(body);
	}

	/** The whole request with the PA-DATA (built by pa), after fillBody. */
	public byte[] encode(List<ASN1Encodable> padata) throws IOException {
		ASN1EncodableVector pas = new ASN1EncodableVector();
		for (ASN1Encodable p : padata) {
			pas.add(p);
		}
		if (pac) {
			pas.add(pa(PaDataType.PA_PAC_REQUEST.getValue(),
					new DERSequence(new DERTaggedObject(0, ASN1Boolean.TRUE)).getEncoded()));
		}
		ASN1EncodableVector req = new ASN1EncodableVector();
		req.add(new DERTaggedObject(1, new ASN1Integer(protocolVersion)));
		req.add(new DERTaggedObject(2, new ASN1Integer(messageType)));
		if (pas.size() > 0) {
			req.add(new DERTaggedObject(3, new DERSequence(pas)));
		}
		req.add(new DERTaggedObject(4, ASN1Primitive.fromByteArray(bodyEncoder.encode(requestFlags))));
		return new DERTaggedObject(true, BERTags.APPLICATION, messageType, new DERSequence(req)).getEncoded();
	}

	/** A PA-DATA of the type and value. */
	public static ASN1Encodable pa(int type, byte[] value) {
		return new DERSequence(new ASN1Encodable[] { new DERTaggedObject(1, new ASN1Integer(type)),
				new DERTaggedObject(2, new DEROctetString(value)) });
	}

	/** Encodes the KDC-REQ-BODY to the DER its checksums cover. */
	public static class BodyEncoder {
		public byte[] encode(ASN1Sequence body) throws IOException {
			return body.getEncoded();
		}
	}
}
