/*
 * Runs end-to-end logons through the gateway's RDP handler against the local KDC at GW.TEST: a
 * password logon whose Kerberos requests are then found in the KDC log, an NTLM fallback for a
 * user the KDC does not know, and a PKINIT smart card logon in which the test plays the browser's
 * card. Gateway startup is borrowed from RdpHandlerTest, pointed at this class's temporary
 * directory. For the card, card frames each answer, lv length-prefixes its fields, sign wraps the
 * AuthPack in CMS SignedData, and open decrypts the KDC's EnvelopedData with the card key.
 */
package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import vsphere.VSphereStub;

/**
 * Kerberos in CredSSP through RDP sessions behind the licence gate: the KDC of .ci/start-kdc
 * (GW.TEST on 127.0.0.1:8888), the CredSSP acceptor stand-in, and the NTLM fallback against the
 * FreeRDP shadow server of .ci/start-shadow.
 */
class KerberosLogonTest {
	/**
	 * Holds the service keytab, kdc.log and the card's key and certificate that the tests read.
	 */
	static final Path KDC = Path.of("/tmp/gw-kdc");
	static final String KERBEROS = "&realm=GW.TEST&kdc=GW.TEST%3D127.0.0.1:8888&binary=true&width=800&height=600";
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Must be set before start() so that the gateway's configuration and work files land in
		// this class's temporary directory.
		RdpHandlerTest.dir = dir;
		RdpHandlerTest.start();
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	@Test
	void passwordLogonWithKerberos() throws Exception {
		RdpHandlerTest.assumeServer(8888);
		// Port 0 lets the acceptor take a free port, which getPort then reports for the connection
		// string.
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST",
				KDC.resolve("termsrv.keytab"));
		long logLines = Files.readAllLines(KDC.resolve("kdc.log")).size();
		RdpHandlerTest.Client.open("server=127.0.0.1&port=" + stub.getPort() + "&user=gwkrb&pwd=gwkrb-pw&domain=GW" + KERBEROS);
		assertEquals("GW\\gwkrb:gwkrb-pw", stub.logons.poll(20, TimeUnit.SECONDS));
		List<String> log = Files.readAllLines(KDC.resolve("kdc.log"));
		String requests = String.join("\n", log.subList((int) logLines, log.size()));
		// (?s) lets .* cross line breaks, so each match may span several log lines: one AS_REQ for
		// the TGT, then one TGS_REQ for the TERMSRV ticket.
		assertTrue(requests.matches("(?s).*AS_REQ .* ISSUE: .*gwkrb@GW.TEST for krbtgt/GW.TEST@GW.TEST.*"), requests);
		assertTrue(requests.matches("(?s).*TGS_REQ .* ISSUE: .*gwkrb@GW.TEST for TERMSRV/127.0.0.1@GW.TEST.*"), requests);
		stub.stop();
	}

	@Test
	void fallsBackToNtlm() throws Exception {
		RdpHandlerTest.assumeServer(8888);
		RdpHandlerTest.assumeServer(3392);
		// gwshadow is unknown to the KDC: NTLM logs on
		RdpHandlerTest.Client c = RdpHandlerTest.Client.open("server=127.0.0.1&port=3392&user=gwshadow&pwd=gwshadow-pw" + KERBEROS);
		assertNotNull(c.frame(3, 30), "no capability set after the NTLM fallback");
		c.ws.sendText("85", true);
		// a wrong password fails both
		c = RdpHandlerTest.Client.open("server=127.0.0.1&port=3392&user=gwshadow&pwd=wrong" + KERBEROS);
		// A wrong password must fail under both Kerberos and NTLM before the 4D message reports
		// code 107.
		c.text("3B");
		c.text("8D");
		assertTrue(c.text("4D").contains("\"code\":107"), "no authentication error");
	}

	/**
	 * A smart card logon: the browser (here with a software card: the key and certificate that
	 * .ci/start-kdc made for gwcard) answers the SCARDSTB messages 1 (PIN and UPN), 3 (signs the
	 * AuthPack) and 5 (opens the KDC's encKeyPack); the KDC issues the ticket through PKINIT.
	 */
	@Test
	void smartCardLogonWithPkinit() throws Exception {
		RdpHandlerTest.assumeServer(8888);
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST",
				KDC.resolve("termsrv.keytab"));
		RdpHandlerTest.Client c = RdpHandlerTest.Client.open("server=127.0.0.1&port=" + stub.getPort()
				+ "&user=gwcard&pwd=123456&passwordIsPin=true&smartcard=1" + KERBEROS);
		// Takes the odd messages 1, 3 and 5; each is answered with the next subtype (2, 4 or 6).
		for (int i = 1; i <= 5; i += 2) {
			byte[] frame = c.frame(0x1c, 20);
			assertNotNull(frame, "no smart card message " + i);
			// Frame layout: bytes 0-1 the frame code, 2-9 the tag, 10 the message type, 11 the
			// subtype, and the payload from 12.
			assertEquals("SCARDSTB", new String(frame, 2, 8, StandardCharsets.US_ASCII));
			assertEquals(i, frame[11]);
			byte[] in = Arrays.copyOfRange(frame, 12, frame.length);
			// Only the PIN and UPN answer uses lv fields; the signature is one lv field, and the
			// ReplyKeyPack goes out unframed.
			c.send(i == 1 ? card(2, lv("123456".getBytes()), lv("gwcard@GW.TEST".getBytes())) : i == 3 ? card(4, lv(sign(in))) : card(6, open(in)));
		}
		assertEquals("GW.TEST\\gwcard:123456", stub.logons.poll(20, TimeUnit.SECONDS));
		List<String> log = Files.readAllLines(KDC.resolve("kdc.log"));
		// Only the last six log lines are searched, expecting the PKINIT AS_REQ to be among the
		// KDC's latest entries.
		assertTrue(String.join("\n", log.subList(log.size() - 6, log.size())).matches("(?s).*AS_REQ .* ISSUE: .*gwcard@GW.TEST for krbtgt/GW.TEST@GW.TEST.*"));
		// without the smart card channel nothing can answer: the logon fails instead of waiting
		RdpHandlerTest.assertRefused("server=127.0.0.1&port=" + stub.getPort() + "&user=gwcard&pwd=123456&passwordIsPin=true" + KERBEROS, "\"code\":107");
		stub.stop();
	}

	/** A SCARDSTB frame to the gateway: forward-DVC message (1) of the subtype. */
	static byte[] card(int subtype, byte[]... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The frame code 0x1c, written as a little-endian 16-bit value.
		b.write(new byte[] { 0x1c, 0 });
		b.write("SCARDSTB".getBytes(StandardCharsets.US_ASCII));
		b.write(1);
		b.write(subtype);
		for (byte[] p : parts) {
			b.write(p);
		}
		return b.toByteArray();
	}

	static byte[] lv(byte[] value) {
		byte[] b = new byte[4 + value.length];
		b[0] = (byte) value.length;
		b[1] = (byte) (value.length >> 8);
		System.arraycopy(value, 0, b, 4, value.length);
		return b;
	}

	/** The card's key. */
	static PrivateKey key() throws Exception {
		// Removes the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 DER
		// key.
		String pem = Files.readString(KDC.resolve("card-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}

	/** CMS SignedData of the AuthPack (id-pkinit-authData) with the card's key. */
	static byte[] sign(byte[] authPack) throws Exception {
		ASN1ObjectIdentifier authData = new ASN1ObjectIdentifier("1.3.6.1.5.2.3.1");
		// The signature covers the DER of this attribute set, not the AuthPack itself; the
		// AuthPack is bound only through its SHA-256 digest held in the messageDigest attribute.
		DERSet attrs = new DERSet(new ASN1Encodable[] { new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(authData)),
				new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(authPack)))) });
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key());
		s.update(attrs.getEncoded());
		// Parsed with the JCA factory, then re-read as a Bouncy Castle Certificate to get the
		// issuer and serial that name the signer.
		Certificate c = Certificate.getInstance(CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(KDC.resolve("card.pem"))).getEncoded());
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		// Version 1 goes with an issuer-and-serial signer identifier; there are no unsigned
		// attributes.
		SignerInfo si = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue()), sha256, attrs,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption), new DEROctetString(s.sign()), null);
		// Version 3, since the encapsulated content type is not id-data; no CRLs are included.
		SignedData sd = new SignedData(new ASN1Integer(3), new DERSet(sha256), new ContentInfo(authData, new DEROctetString(authPack)),
				new DERSet(c), null, new DERSet(si));
		return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded();
	}

	/** The ReplyKeyPack inside the KDC's EnvelopedData (RSA key transport). */
	static byte[] open(byte[] envelope) throws Exception {
		ASN1Sequence ed = ASN1Sequence.getInstance(ContentInfo.getInstance(envelope).getContent());
		// EnvelopedData is version, an optional [0] originatorInfo, recipientInfos, then
		// encryptedContentInfo; a tagged second element moves recipientInfos from index 1 to 2.
		int i = ed.getObjectAt(1) instanceof ASN1TaggedObject ? 2 : 1;
		// Uses the first recipient, a key-transport entry whose encrypted key sits at index 3.
		ASN1Sequence ri = ASN1Sequence.getInstance(ASN1Set.getInstance(ed.getObjectAt(i)).getObjectAt(0));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key());
		byte[] cek = rsa.doFinal(ASN1OctetString.getInstance(ri.getObjectAt(3)).getOctets());
		ASN1Sequence eci = ASN1Sequence.getInstance(ed.getObjectAt(i + 1));
		AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(eci.getObjectAt(1));
		// des-EDE3-CBC selects DESede; any other algorithm is treated as AES-CBC, with the key
		// length setting the AES size.
		boolean des3 = alg.getAlgorithm().getId().equals("1.2.840.113549.3.7");
		Cipher c = Cipher.getInstance(des3 ? "DESede/CBC/PKCS5Padding" : "AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, des3 ? "DESede" : "AES"),
				new IvParameterSpec(ASN1OctetString.getInstance(alg.getParameters()).getOctets()));
		// encryptedContent is [0] IMPLICIT, hence the false (non-explicit) flag.
		byte[] signed = c.doFinal(ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)), false).getOctets());
		ASN1Sequence seq = ASN1Sequence.getInstance(signed);
		// The decrypted content may be a ContentInfo wrapping SignedData, recognised by a leading
		// OID, or the SignedData itself.
		SignedData sd = SignedData.getInstance(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier ? ContentInfo.getInstance(seq).getContent() : seq);
		// The encapsulated content is the ReplyKeyPack, returned as is; the KDC's signature over
		// it is not checked.
		return ASN1OctetString.getInstance(sd.getContentInfo().getContent()).getOctets();
	}
}
