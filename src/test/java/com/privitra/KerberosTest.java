/*
 * Checks the Kerberos pieces used inside CredSSP against fixed values. These are the AES keys
 * derived from passwords in the RFC 3962 vectors, encryption bound to a key usage, and the DER of
 * AS, TGS and AP requests. The tests also cover the acceptor's AP reply carried in a SPNEGO
 * response, and RFC 4121 Wrap tokens. Messages are built with the project classes, then taken
 * apart with Bouncy Castle and ByteUtils.fields, whose indices here match the context tags of RFC
 * 4120.
 */
package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.messages.cssp.NegState;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * What Kerberos in CredSSP rests on: the keys, the message encodings, the AP reply and the Wrap
 * tokens.
 */
class KerberosTest {

	@Test
	void keysFromPasswordsAndEncryption() throws Exception {
		// RFC 3962 appendix B: "password", salt ATHENA.MIT.EDUraeburn, 1 and 1200 iterations
		String salt = "ATHENA.MIT.EDUraeburn";
		// The last argument is the iteration count as four big-endian bytes: 0,0,0,1 is 1 and
		// 0,0,4,0xb0 is 4*256+176 = 1200. Enctype 17 gives a 16-byte key and 18 a 32-byte one.
		assertEquals("42a27ca8d938251dad4fdbbc35be9349", hex(KerberosCrypto.stringToKey("password", salt, 17, new byte[] { 0, 0, 0, 1 })));
		assertEquals("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161",
				hex(KerberosCrypto.stringToKey("password", salt, 18, new byte[] { 0, 0, 0, 1 })));
		assertEquals("4c50e3b4b406215ed4df2506a9640387", hex(KerberosCrypto.stringToKey("password", salt, 17, new byte[] { 0, 0, 4, (byte) 0xb0 })));
		assertEquals("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a",
				hex(KerberosCrypto.stringToKey("password", salt, 18, new byte[] { 0, 0, 4, (byte) 0xb0 })));
		EncryptionKey key = KerberosCrypto.randomKey(18);
		EncryptedData sealed = KerberosCrypto.encrypt("secret".getBytes(), key, KeyUsage.AS_REP_ENCPART);
		assertEquals("secret", new String(KerberosCrypto.decrypt(sealed, key, KeyUsage.AS_REP_ENCPART)));
		// The key usage enters the derived keys, so decrypting under another usage must fail.
		assertThrows(KerberosException.class, () -> KerberosCrypto.decrypt(sealed, key, KeyUsage.TGS_REP_ENCPART_SESSKEY));
		// Flipping one bit of the ciphertext must break the integrity check.
		sealed.cipher[20] ^= 1;
		assertThrows(KerberosException.class, () -> KerberosCrypto.decrypt(sealed, key, KeyUsage.AS_REP_ENCPART));
	}

	static String hex(EncryptionKey k) {
		return ByteUtils.toHexString(k.keyValue);
	}

	@Test
	void kdcAndApRequestsEncode() throws Exception {
		KerberosConfig config = new KerberosConfig();
		PrincipalName client = new PrincipalName("gwkrb@GW.TEST");
		PrincipalName krbtgt = new PrincipalName(2, "krbtgt/GW.TEST@GW.TEST");
		AsRequest as = new AsRequest(client, krbtgt, "GW.TEST", config, null, null);
		as.fillBody(false, null, null);
		ASN1TaggedObject app = (ASN1TaggedObject) ASN1Primitive.fromByteArray(as.encode(List.of(KerberosRequest.pa(2, new byte[] { 1 }))));
		// 10 is the AS-REQ application tag; req[1] and req[2] are pvno 5 and msg-type 10, and
		// req[4] is the request body.
		assertEquals(10, app.getTagNo());
		ASN1Primitive[] req = ByteUtils.fields(app);
		assertEquals(5, ASN1Integer.getInstance(req[1]).intValueExact());
		assertEquals(10, ASN1Integer.getInstance(req[2]).intValueExact());
		ASN1Primitive[] body = ByteUtils.fields(req[4]);
		assertArrayEquals(client.toDerSequence().getEncoded(), body[1].getEncoded());
		assertEquals("GW.TEST", body[2].toString());
		assertArrayEquals(krbtgt.toDerSequence().getEncoded(), body[3].getEncoded());
		// Body fields 1, 2, 3, 7 and 8 are cname, realm, sname, nonce and etype.
		assertEquals(as.nonce, ASN1Integer.getInstance(body[7]).intValueExact());
		// The requested encryption types are listed as 18 first, then 17.
		assertEquals("[18, 17]", body[8].toString());

		// TGS: the authenticator's checksum (usage 6) covers the body as sent
		PrincipalName server = new PrincipalName(2, "TERMSRV/127.0.0.1@GW.TEST");
		TgsRequest tgs = new TgsRequest(server, server, config, null);
		AsRepPart tgt = new AsRepPart();
		tgt.sessionKey = KerberosCrypto.randomKey(18);
		// The checksum type the authenticator must use, which the assertion below recomputes.
		config.checksumType = 16;
		TgsReqBody authenticator = tgs.makeAuthenticator(new TicketCredential(client, tgt), null);
		// Encodes the request after the authenticator exists and takes field 4, the body bytes as
		// sent, which the checksum must cover.
		byte[] sentBody = ByteUtils.fields(ASN1Primitive.fromByteArray(tgs.encode(List.of())))[4].getEncoded();
		ASN1Primitive[] auth = ByteUtils.fields(authenticator.encode());
		// auth[3] is the authenticator's cksum, a sequence of type and checksum bytes.
		ASN1Primitive[] checksum = ByteUtils.fields(auth[3]);
		assertEquals(16, ASN1Integer.getInstance(checksum[0]).intValueExact());
		assertArrayEquals(KerberosCrypto.checksum(16, sentBody, tgt.sessionKey.keyValue, 6), ASN1OctetString.getInstance(checksum[1]).getOctets());

		// AP: mutual-required, the ticket as given, the encrypted authenticator
		ApOptions options = new ApOptions();
		options.flags.bits = ApOptions.MUTUAL_REQUIRED;
		// A minimal APPLICATION 1 ticket shell; the request must copy it byte for byte.
		byte[] ticket = new DERTaggedObject(true, BERTags.APPLICATION, 1, new DERSequence(new ASN1Integer(5))).getEncoded();
		KerberosApRequest ap = new KerberosApRequest(new KerberosCredentials(new Ticket(ticket)), options);
		ap.authenticator = KerberosCrypto.encrypt(authenticator.encode(), tgt.sessionKey, KeyUsage.AP_REQ_AUTH);
		app = (ASN1TaggedObject) ASN1Primitive.fromByteArray(ap.encode());
		// 14 is the AP-REQ tag; fields 2, 3 and 4 are ap-options, ticket and authenticator.
		assertEquals(14, app.getTagNo());
		ASN1Primitive[] apReq = ByteUtils.fields(app);
		// The first bit-string byte 0x20 sets only bit 2, the mutual-required bit.
		assertEquals(0x20, DERBitString.getInstance(apReq[2]).getBytes()[0]);
		assertArrayEquals(ticket, apReq[3].getEncoded());
		EncryptedData sealed = new EncryptedData();
		sealed.decode(ASN1Sequence.getInstance(apReq[4]));
		assertArrayEquals(authenticator.encode(), KerberosCrypto.decrypt(sealed, tgt.sessionKey, KeyUsage.AP_REQ_AUTH));
	}

	@Test
	void acceptorReplyAndWrapTokens() throws Exception {
		EncryptionKey session = KerberosCrypto.randomKey(18), subkey = KerberosCrypto.randomKey(18);
		// An EncAPRepPart (APPLICATION 27) with ctime, cusec 7, the subkey and a sequence number
		// beyond the int range.
		byte[] encPart = new DERTaggedObject(true, BERTags.APPLICATION, 27, new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, KerberosTime.now().toAsn1()), new DERTaggedObject(1, new ASN1Integer(7)),
				new DERTaggedObject(2, ASN1Primitive.fromByteArray(subkey.encode())), new DERTaggedObject(3, new ASN1Integer(0xfffffff0L)) })).getEncoded();
		// AP-REP (APPLICATION 15): pvno 5, msg-type 15, and the part above encrypted with the
		// session key under the AP-REP usage.
		byte[] apRep = new DERTaggedObject(true, BERTags.APPLICATION, 15, new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, new ASN1Integer(5)), new DERTaggedObject(1, new ASN1Integer(15)),
				new DERTaggedObject(2, ASN1Primitive.fromByteArray(KerberosCrypto.encrypt(encPart, session, KeyUsage.AP_REP_ENCPART).encode())) })).getEncoded();
		// 0x0200 is the GSS token id of an AP-REP.
		ApReqToken token = new ApReqToken(KerberosConfig.KRB5, new TokenMessage(0x0200, apRep).toBytes());
		NegTokenResp response = new NegTokenResp();
		// Round-trips the SPNEGO response through encode and decode before reading it.
		response.decode(new NegTokenResp(NegState.ACCEPT_COMPLETED, token, null).encode());
		assertEquals(NegState.ACCEPT_COMPLETED, response.negState);
		response.responseToken.decodeEncApRepPart(session);
		// Once the reply is decrypted, getSessionKey yields the acceptor's subkey, not the session
		// key.
		assertArrayEquals(subkey.keyValue, response.getSessionKey().keyValue);

		// the acceptor's Wrap token, rotated right by 28 bytes (RRC), opens; the initiator's keeps the RFC 4121 header
		byte[] header = { 5, 4, 7, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 };
		// The plaintext is the data followed by a copy of the header, sealed under usage 22, the
		// acceptor's seal usage.
		byte[] cipher = KerberosCrypto.encrypt(Arrays.concatenate("proof".getBytes(), header), subkey, 22);
		// Rotation right by 28: the last 28 cipher bytes go first, then the rest.
		byte[] wrapped = Arrays.concatenate(header, Arrays.copyOfRange(cipher, cipher.length - 28, cipher.length), Arrays.copyOf(cipher, cipher.length - 28));
		// Byte 7 is the low byte of RRC; it is set after encryption, so the header copy inside the
		// ciphertext keeps RRC 0.
		wrapped[7] = 28;
		assertEquals("proof", new String(WrapToken.unwrap(subkey, wrapped)));
		// Byte 20 lies in the rotated ciphertext; one flipped bit must make unwrap throw.
		wrapped[20] ^= 1;
		assertThrows(KerberosException.class, () -> WrapToken.unwrap(subkey, wrapped));
		byte[] own = WrapToken.wrap(subkey, true, 3, "creds".getBytes());
		// The initiator's header carries flags 6 instead of 7, zero EC and RRC, and sequence
		// number 3 in its last byte.
		assertArrayEquals(new byte[] { 5, 4, 6, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 }, Arrays.copyOf(own, 16));
		// With RRC 0 the ciphertext follows the header unrotated; decrypted under usage 24, its
		// first five bytes are the data.
		assertEquals("creds", new String(KerberosCrypto.decrypt(Arrays.copyOfRange(own, 16, own.length), subkey, 24), 0, 5));
	}
}
