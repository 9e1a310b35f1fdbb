package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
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
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import net.renvatec.utils.DataView;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import net.renvatec.rdp.interfaces.RdpConfig;
import vsphere.VSphereStub;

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

	@Test
	@Timeout(60)
	void smartCard() throws Exception {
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
	void scratch() throws Exception {
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST", Path.of("/tmp/gw-kdc/termsrv.keytab"));
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = stub.getPort();
		config.username = "gwkrb";
		config.password = "gwkrb-pw";
		config.domain = "GW";
		config.hostname = "gw";
		config.realmKDC = "GW.TEST";
		config.domainKDCs = new HashMap<>();
		config.domainKDCs.put("GW.TEST", List.of(new InetSocketAddress("127.0.0.1", 8888)));
		RdpConnection connection = new RdpConnection(config, null);
		connection.transport.connect(new ServerAddress[] { new ServerAddress("127.0.0.1", stub.getPort()) }, null, null);
		connection.sendConnectionRequest("gwkrb", 3, false);
		connection.receiveConnectionConfirm();
		assertEquals("GW\\gwkrb:gwkrb-pw", stub.logons.poll(5, TimeUnit.SECONDS));
	}
}
