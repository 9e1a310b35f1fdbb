/*
 * Stand-in for the CredSSP side of a Windows RDP server that takes Kerberos, which no Debian RDP
 * server does. It answers the X.224 connection request with CredSSP (PROTOCOL_HYBRID), starts TLS,
 * and runs the server's side of CredSSP (MS-CSSP 3.1.5) with the JDK's SPNEGO/Kerberos acceptor
 * and a keytab: the client's SPNEGO token, the public key proof both ways, then it opens the
 * TSCredentials, keeps them and the security context (a test seals a server's Remote Credential
 * Guard messages with it) and closes the connection (no RDP session follows).
 */
package credssp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class CredSspAcceptorStub {
	private static final byte[] CLIENT_MAGIC = "CredSSP Client-To-Server Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SERVER_MAGIC = "CredSSP Server-To-Client Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
	/** The TSCredentials received, as domain\\user:password. */
	public final BlockingQueue<String> logons = new LinkedBlockingQueue<String>();
	/** The last connection's security context, kept to seal and open what a server sends after CredSSP. */
	public volatile GSSContext context;
	private final ServerSocket server;
	private final SSLContext ssl;
	private final byte[] publicKey;
	private final GSSCredential credential;

	/** Listens on 127.0.0.1:port with the TLS key store (password changeit) and the service's keytab. */
	public CredSspAcceptorStub(int port, Path keyStore, String principal, Path keytab) throws Exception {
		KeyStore ks = KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		publicKey = SubjectPublicKeyInfo.getInstance(ks.getCertificate(ks.aliases().nextElement()).getPublicKey().getEncoded())
				.getPublicKeyData().getBytes();
		String realm = principal.substring(principal.indexOf('@') + 1);
		System.setProperty("java.security.krb5.realm", realm);
		System.setProperty("java.security.krb5.kdc", "127.0.0.1");
		KerberosPrincipal p = new KerberosPrincipal(principal);
		Subject subject = new Subject();
		subject.getPrincipals().add(p);
		subject.getPrivateCredentials().add(KeyTab.getInstance(p, keytab.toFile()));
		GSSManager m = GSSManager.getInstance();
		credential = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () -> m.createCredential(null,
				GSSCredential.INDEFINITE_LIFETIME, new Oid[] { new Oid("1.3.6.1.5.5.2") }, GSSCredential.ACCEPT_ONLY));
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serve, "credssp-stub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				handle(s);
			} catch (Exception e) {
				System.err.println("credssp-stub: " + e);
			}
		}
	}

	private void handle(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] tpkt = new byte[4];
		in.readFully(tpkt);
		in.readFully(new byte[((tpkt[2] & 0xff) << 8 | tpkt[3] & 0xff) - 4]);
		// X.224 Connection Confirm with RDP_NEG_RSP selecting PROTOCOL_HYBRID
		s.getOutputStream().write(new byte[] { 3, 0, 0, 19, 0x0e, (byte) 0xd0, 0, 0, 0, 0, 0, 2, 0, 8, 0, 2, 0, 0, 0 });
		SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), false);
		tls.setUseClientMode(false);
		InputStream tin = tls.getInputStream();
		OutputStream tout = tls.getOutputStream();
		GSSContext ctx = GSSManager.getInstance().createContext(credential);
		ASN1Primitive[] req = read(tin);
		while (!ctx.isEstablished()) {
			byte[] token = octets(ASN1Sequence.getInstance(ASN1Sequence.getInstance(req[1]).getObjectAt(0)), 0);
			byte[] answer = ctx.acceptSecContext(token, 0, token.length);
			if (answer != null) {
				write(tout, 1, new DERSequence(new DERSequence(new DERTaggedObject(0, new DEROctetString(answer)))));
			}
			if (!ctx.isEstablished() || req[3] == null) {
				req = read(tin);
			}
		}
		while (req[3] == null) {
			req = read(tin);
		}
		byte[] nonce = req[5] == null ? null : ASN1OctetString.getInstance(req[5]).getOctets();
		byte[] proof = unwrap(ctx, ASN1OctetString.getInstance(req[3]).getOctets());
		byte[] expected = nonce == null ? publicKey : hash(CLIENT_MAGIC, nonce);
		if (!Arrays.equals(proof, expected)) {
			throw new IOException("wrong public key proof");
		}
		byte[] answer = nonce == null ? publicKey.clone() : hash(SERVER_MAGIC, nonce);
		if (nonce == null) {
			answer[0]++;
		}
		write(tout, 3, new DEROctetString(ctx.wrap(answer, 0, answer.length, new MessageProp(0, true))));
		req = read(tin);
		ASN1Primitive[] creds = fields(ASN1Primitive.fromByteArray(unwrap(ctx, ASN1OctetString.getInstance(req[2]).getOctets())));
		ASN1Primitive[] password = fields(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(creds[1]).getOctets()));
		context = ctx;
		logons.add(utf16(password[0]) + "\\" + utf16(password[1]) + ":" + utf16(password[2]));
		tls.close();
	}

	private static byte[] unwrap(GSSContext ctx, byte[] token) throws Exception {
		return ctx.unwrap(token, 0, token.length, new MessageProp(0, true));
	}

	private byte[] hash(byte[] magic, byte[] nonce) throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		d.update(magic);
		d.update(nonce);
		return d.digest(publicKey);
	}

	private static String utf16(ASN1Primitive p) {
		return new String(ASN1OctetString.getInstance(p).getOctets(), StandardCharsets.UTF_16LE);
	}

	private static byte[] octets(ASN1Sequence seq, int tag) throws IOException {
		return ASN1OctetString.getInstance(fields(seq)[tag]).getOctets();
	}

	/** The explicitly tagged fields of a SEQUENCE by tag number. */
	private static ASN1Primitive[] fields(ASN1Primitive p) {
		ASN1Primitive[] f = new ASN1Primitive[8];
		for (ASN1Encodable e : ASN1Sequence.getInstance(p)) {
			ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
			f[t.getTagNo()] = t.getExplicitBaseObject().toASN1Primitive();
		}
		return f;
	}

	/** Reads one TSRequest (a DER SEQUENCE) and answers its fields. */
	private static ASN1Primitive[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(in.read());
		int n = in.read();
		b.write(n);
		int len = n;
		if (n > 0x80) {
			len = 0;
			for (int i = 0; i < (n & 0x7f); i++) {
				int x = in.read();
				b.write(x);
				len = len << 8 | x;
			}
		}
		byte[] content = new byte[len];
		new DataInputStream(in).readFully(content);
		b.write(content);
		ASN1Primitive[] f = fields(ASN1Primitive.fromByteArray(b.toByteArray()));
		if (f[4] != null) {
			throw new IOException("client error " + f[4]);
		}
		return f;
	}

	/** Writes a TSRequest of version 6 with the field. */
	private static void write(OutputStream out, int tag, ASN1Encodable value) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(0, new ASN1Integer(6)));
		v.add(new DERTaggedObject(tag, value));
		out.write(new DERSequence(v).getEncoded());
		out.flush();
	}

	/** java -cp bcprov.jar stubs/java/credssp/CredSspAcceptorStub.java port keystore.p12 TERMSRV/host@REALM keytab */
	public static void main(String[] args) throws Exception {
		CredSspAcceptorStub stub = new CredSspAcceptorStub(Integer.parseInt(args[0]), Path.of(args[1]), args[2], Path.of(args[3]));
		while (true) {
			System.out.println("TSCredentials " + stub.logons.take());
		}
	}
}
