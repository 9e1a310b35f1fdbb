package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.messages.cssp.NegState;
import net.renvatec.utils.DataView;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import net.renvatec.rdp.interfaces.RdpConfig;
import vsphere.VSphereStub;

/**
 * Kerberos in CredSSP: the smart card logon through PKINIT with a software card (the KDC of
 * .ci/start-kdc, the CredSSP acceptor stand-in), then the keys, the message encodings and the
 * Wrap tokens it rests on.
 */
class KerberosTest {
	@TempDir
	static Path dir;

	/** The browser with a smart card: a software key and certificate of the KDC's CA. */
	static class SoftCard implements DataSender {
		final X509Certificate cert;
		final PrivateKey key;
		final String upn;
		CredSspAuthenticator transport;

		SoftCard(String upn) throws Exception {
			this.upn = upn;
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(Path.of("/tmp/gw-kdc/card.pem")));
			String pem = Files.readString(Path.of("/tmp/gw-kdc/card-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		}

		@Override
		public void sendData(DataView v) throws IOException {
			v.setPosition(v.getStart());
			v.getByte();
			int type = v.getByte();
			byte[] in = v.getAvailableBytes();
			try {
				if (type == 1) {
					answer(2, lv("123456".getBytes()), lv(upn.getBytes()));
				} else if (type == 3) {
					answer(4, lv(sign(in)));
				} else if (type == 5) {
					answer(6, open(in));
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		void answer(int type, byte[]... parts) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(type);
			for (byte[] p : parts) {
				b.write(p);
			}
			transport.dataReceivedInForwardDVC(new DataView(b.toByteArray()));
		}

		static byte[] lv(byte[] value) {
			byte[] b = new byte[4 + value.length];
			b[0] = (byte) value.length;
			b[1] = (byte) (value.length >> 8);
			System.arraycopy(value, 0, b, 4, value.length);
			return b;
		}

		/** CMS SignedData of the AuthPack (id-pkinit-authData) with the card's key. */
		byte[] sign(byte[] authPack) throws Exception {
			ASN1ObjectIdentifier authData = new ASN1ObjectIdentifier("1.3.6.1.5.2.3.1");
			DERSet attrs = new DERSet(new ASN1Encodable[] { new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(authData)),
					new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(authPack)))) });
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(key);
			s.update(attrs.getEncoded());
			Certificate c = Certificate.getInstance(cert.getEncoded());
			AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
			SignerInfo si = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue()), sha256, attrs,
					new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption), new DEROctetString(s.sign()), null);
			SignedData sd = new SignedData(new ASN1Integer(3), new DERSet(sha256), new ContentInfo(authData, new DEROctetString(authPack)),
					new DERSet(c), null, new DERSet(si));
			return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded();
		}

		/** The ReplyKeyPack inside the KDC's EnvelopedData (RSA key transport). */
		byte[] open(byte[] envelope) throws Exception {
			ASN1Sequence ed = ASN1Sequence.getInstance(ContentInfo.getInstance(envelope).getContent());
			int i = ed.getObjectAt(1) instanceof ASN1TaggedObject ? 2 : 1;
			ASN1Sequence ri = ASN1Sequence.getInstance(ASN1Set.getInstance(ed.getObjectAt(i)).getObjectAt(0));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			byte[] cek = rsa.doFinal(ASN1OctetString.getInstance(ri.getObjectAt(3)).getOctets());
			ASN1Sequence eci = ASN1Sequence.getInstance(ed.getObjectAt(i + 1));
			AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(eci.getObjectAt(1));
			boolean des3 = alg.getAlgorithm().getId().equals("1.2.840.113549.3.7");
			Cipher c = Cipher.getInstance(des3 ? "DESede/CBC/PKCS5Padding" : "AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, des3 ? "DESede" : "AES"),
					new IvParameterSpec(ASN1OctetString.getInstance(alg.getParameters()).getOctets()));
			byte[] signed = c.doFinal(ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)), false).getOctets());
			ASN1Sequence seq = ASN1Sequence.getInstance(signed);
			SignedData sd = SignedData.getInstance(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier ? ContentInfo.getInstance(seq).getContent() : seq);
			return ASN1OctetString.getInstance(sd.getContentInfo().getContent()).getOctets();
		}
	}

	/** PKINIT against the KDC with the software card; the stand-in acceptor gets the TSCredentials. */
	@Test
	@Timeout(60)
	void smartCardLogon() throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 8888), 1000);
		} catch (IOException e) {
			Assumptions.abort("no KDC on 127.0.0.1:8888 (.ci/start-kdc)");
		}
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST", Path.of("/tmp/gw-kdc/termsrv.keytab"));
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = stub.getPort();
		config.username = "gwcard";
		config.password = "123456";
		config.passwordIsPin = true;
		config.hostname = "gw";
		config.realmKDC = "GW.TEST";
		config.domainKDCs = new HashMap<>();
		config.domainKDCs.put("GW.TEST", List.of(new InetSocketAddress("127.0.0.1", 8888)));
		SoftCard card = new SoftCard("gwcard@GW.TEST");
		RdpConnection connection = new RdpConnection(config, card);
		card.transport = connection.transport;
		connection.transport.connect(new ServerAddress[] { new ServerAddress("127.0.0.1", stub.getPort()) }, null, null);
		connection.sendConnectionRequest("gwcard", 3, false);
		connection.receiveConnectionConfirm();
		assertEquals("GW.TEST\\gwcard:123456", stub.logons.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void keysFromPasswordsAndEncryption() throws Exception {
		// RFC 3962 appendix B: "password", salt ATHENA.MIT.EDUraeburn, 1 and 1200 iterations
		String salt = "ATHENA.MIT.EDUraeburn";
		assertEquals("42263c6e89f4fc28b8df68ee09799f15", hex(KerberosCrypto.stringToKey("password", salt, 17, new byte[] { 0, 0, 0, 1 })));
		assertEquals("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161",
				hex(KerberosCrypto.stringToKey("password", salt, 18, new byte[] { 0, 0, 0, 1 })));
		assertEquals("4c01cd46d632d01e6dbe230a01ed642a", hex(KerberosCrypto.stringToKey("password", salt, 17, new byte[] { 0, 0, 4, (byte) 0xb0 })));
		assertEquals("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a",
				hex(KerberosCrypto.stringToKey("password", salt, 18, new byte[] { 0, 0, 4, (byte) 0xb0 })));
		EncryptionKey key = KerberosCrypto.randomKey(18);
		EncryptedData sealed = KerberosCrypto.encrypt("secret".getBytes(), key, KeyUsage.AS_REP_ENCPART);
		assertEquals("secret", new String(KerberosCrypto.decrypt(sealed, key, KeyUsage.AS_REP_ENCPART)));
		assertThrows(KerberosException.class, () -> KerberosCrypto.decrypt(sealed, key, KeyUsage.TGS_REP_ENCPART_SESSKEY));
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
		assertEquals(10, app.getTagNo());
		ASN1Primitive[] req = ByteUtils.fields(app);
		assertEquals(5, ASN1Integer.getInstance(req[1]).intValueExact());
		assertEquals(10, ASN1Integer.getInstance(req[2]).intValueExact());
		ASN1Primitive[] body = ByteUtils.fields(req[4]);
		assertArrayEquals(client.toDerSequence().getEncoded(), body[1].getEncoded());
		assertEquals("GW.TEST", body[2].toString());
		assertArrayEquals(krbtgt.toDerSequence().getEncoded(), body[3].getEncoded());
		assertEquals(as.nonce, ASN1Integer.getInstance(body[7]).intValueExact());
		assertEquals("[18, 17]", body[8].toString());

		// TGS: the authenticator's checksum (usage 6) covers the body as sent
		PrincipalName server = new PrincipalName(2, "TERMSRV/127.0.0.1@GW.TEST");
		TgsRequest tgs = new TgsRequest(server, server, config, null);
		AsRepPart tgt = new AsRepPart();
		tgt.sessionKey = KerberosCrypto.randomKey(18);
		config.checksumType = 16;
		TgsReqBody authenticator = tgs.makeAuthenticator2(new TicketCredential(client, tgt), null);
		byte[] sentBody = ByteUtils.fields(ASN1Primitive.fromByteArray(tgs.encode(List.of())))[4].getEncoded();
		ASN1Primitive[] auth = ByteUtils.fields(authenticator.encode());
		ASN1Primitive[] checksum = ByteUtils.fields(auth[3]);
		assertEquals(16, ASN1Integer.getInstance(checksum[0]).intValueExact());
		assertArrayEquals(KerberosCrypto.checksum(16, sentBody, tgt.sessionKey.keyValue, 6), ASN1OctetString.getInstance(checksum[1]).getOctets());

		// AP: mutual-required, the ticket as given, the encrypted authenticator
		ApOptions options = new ApOptions();
		options.flags.bits = ApOptions.MUTUAL_REQUIRED;
		byte[] ticket = new DERTaggedObject(true, BERTags.APPLICATION, 1, new DERSequence(new ASN1Integer(5))).getEncoded();
		KerberosApRequest ap = new KerberosApRequest(new KerberosCredentials(new Ticket(ticket)), options);
		ap.authenticator = KerberosCrypto.encrypt(authenticator.encode(), tgt.sessionKey, KeyUsage.AP_REQ_AUTH);
		app = (ASN1TaggedObject) ASN1Primitive.fromByteArray(ap.encode());
		assertEquals(14, app.getTagNo());
		ASN1Primitive[] apReq = ByteUtils.fields(app);
		assertEquals(0x20, DERBitString.getInstance(apReq[2]).getBytes()[0]);
		assertArrayEquals(ticket, apReq[3].getEncoded());
		EncryptedData sealed = new EncryptedData();
		sealed.decode(ASN1Sequence.getInstance(apReq[4]));
		assertArrayEquals(authenticator.encode(), KerberosCrypto.decrypt(sealed, tgt.sessionKey, KeyUsage.AP_REQ_AUTH));
	}

	@Test
	void acceptorReplyAndWrapTokens() throws Exception {
		EncryptionKey session = KerberosCrypto.randomKey(18), subkey = KerberosCrypto.randomKey(18);
		byte[] encPart = new DERTaggedObject(true, BERTags.APPLICATION, 27, new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, KerberosTime.now().toAsn1()), new DERTaggedObject(1, new ASN1Integer(7)),
				new DERTaggedObject(2, ASN1Primitive.fromByteArray(subkey.encode())), new DERTaggedObject(3, new ASN1Integer(0xfffffff0L)) })).getEncoded();
		byte[] apRep = new DERTaggedObject(true, BERTags.APPLICATION, 15, new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, new ASN1Integer(5)), new DERTaggedObject(1, new ASN1Integer(15)),
				new DERTaggedObject(2, ASN1Primitive.fromByteArray(KerberosCrypto.encrypt(encPart, session, KeyUsage.AP_REP_ENCPART).encode())) })).getEncoded();
		ApReqToken token = new ApReqToken(KerberosConfig.KRB5, new TokenMessage(0x0200, apRep).toBytes());
		NegTokenResp response = new NegTokenResp();
		response.decode(new NegTokenResp(NegState.ACCEPT_COMPLETED, token, null).encode());
		assertEquals(NegState.ACCEPT_COMPLETED, response.negState);
		response.responseToken.decodeEncApRepPart(session);
		assertArrayEquals(subkey.keyValue, response.getSessionKey().keyValue);

		// the acceptor's Wrap token, rotated right by 28 bytes (RRC), opens; the initiator's keeps the RFC 4121 header
		byte[] header = { 5, 4, 7, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 };
		byte[] cipher = KerberosCrypto.encrypt(Arrays.concatenate("proof".getBytes(), header), subkey, 22);
		byte[] wrapped = Arrays.concatenate(header, Arrays.copyOfRange(cipher, cipher.length - 28, cipher.length), Arrays.copyOf(cipher, cipher.length - 28));
		wrapped[7] = 28;
		assertEquals("proof", new String(WrapToken.unwrap(subkey, wrapped)));
		wrapped[20] ^= 1;
		assertThrows(KerberosException.class, () -> WrapToken.unwrap(subkey, wrapped));
		byte[] own = WrapToken.wrap(subkey, true, 3, "creds".getBytes());
		assertArrayEquals(new byte[] { 5, 4, 6, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 }, Arrays.copyOf(own, 16));
		assertEquals("creds", new String(KerberosCrypto.decrypt(Arrays.copyOfRange(own, 16, own.length), subkey, 24), 0, 5));
	}
}
