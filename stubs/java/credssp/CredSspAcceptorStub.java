/*
 * Stand-in for the CredSSP side of a Windows RDP server that takes Kerberos, which no Debian RDP
 * server does. It answers the X.224 connection request with CredSSP (PROTOCOL_HYBRID), starts TLS,
 * and runs the server's side of CredSSP (MS-CSSP 3.1.5) with the JDK's SPNEGO/Kerberos acceptor
 * and a keytab: the client's SPNEGO token, the public key proof both ways, then it opens the
 * TSCredentials (password, or Remote Credential Guard's ticket logon), keeps them and the security
 * context (a test seals a server's Remote Credential Guard messages with it) and closes the
 * connection (no RDP session follows).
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import org.bouncycastle.asn1.BERTags;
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
	/**
	 * The TSCredentials received, as domain\\user:password, or for credType 6 the package, the
	 * logon's message type and its tickets' server names.
	 */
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
		byte[] first = null;
		while (!ctx.isEstablished()) {
			byte[] token = octets(ASN1Sequence.getInstance(ASN1Sequence.getInstance(req[1]).getObjectAt(0)), 0);
			first = first == null ? token : first;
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
		ASN1Primitive[] inner = fields(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(creds[1]).getOctets()));
		context = ctx;
		logons.add(ASN1Integer.getInstance(creds[0]).intValueExact() == 6 ? remoteGuard(inner[0], first)
				: utf16(inner[0]) + "\\" + utf16(inner[1]) + ":" + utf16(inner[2]));
		tls.close();
	}

	/**
	 * TSRemoteGuardPackageCred with a KERB_TICKET_LOGON (64-bit: the lengths at 8 and 12, the
	 * offsets at 16 and 24): its service ticket against the one of the AP request in the SPNEGO
	 * token accepted, and the KRB-CRED's TGT with the client of its KrbCredInfo.
	 */
	private static String remoteGuard(ASN1Primitive packageCred, byte[] spnego) throws IOException {
		ASN1Primitive[] f = fields(packageCred);
		ByteBuffer logon = ByteBuffer.wrap(ASN1OctetString.getInstance(f[1]).getOctets()).order(ByteOrder.LITTLE_ENDIAN);
		byte[] service = Arrays.copyOfRange(logon.array(), (int) logon.getLong(16), (int) logon.getLong(16) + logon.getInt(8));
		ASN1Primitive[] cred = fields(ASN1Primitive.fromByteArray(
				Arrays.copyOfRange(logon.array(), (int) logon.getLong(24), (int) logon.getLong(24) + logon.getInt(12))));
		ASN1Primitive[] encPart = fields(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(fields(cred[3])[2]).getOctets()));
		ASN1Primitive[] info = fields(ASN1Sequence.getInstance(encPart[0]).getObjectAt(0).toASN1Primitive());
		byte[] mech = ASN1OctetString.getInstance(fields(ASN1Sequence.getInstance(
				ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(spnego)).getBaseUniversal(false, BERTags.SEQUENCE)).getObjectAt(1)
				.toASN1Primitive())[2]).getOctets();
		// the Kerberos token: [APPLICATION 0] header, the mechanism's OID, the token id, the AP request
		int i = 2 + ((mech[1] & 0x80) == 0 ? 0 : mech[1] & 0x7f);
		i += 2 + mech[i + 1] + 2;
		byte[] accepted = fields(ASN1Primitive.fromByteArray(Arrays.copyOfRange(mech, i, mech.length)))[3].getEncoded();
		return "credType 6: package " + utf16(f[0]) + ", logon type " + logon.getInt(0) + ", service ticket " + server(service)
				+ (Arrays.equals(service, accepted) ? " of the accepted AP request" : " not the accepted AP request's") + ", KRB-CRED ticket "
				+ server(ASN1Sequence.getInstance(cred[2]).getObjectAt(0).toASN1Primitive().getEncoded()) + " of " + name(info[2], info[1]);
	}

	/** The server name of a Ticket. */
	private static String server(byte[] ticket) throws IOException {
		ASN1Primitive[] f = fields(ASN1Primitive.fromByteArray(ticket));
		return name(f[2], f[1]);
	}

	/** A PrincipalName with its realm as name/instance@REALM. */
	private static String name(ASN1Primitive principal, ASN1Primitive realm) {
		StringBuilder b = new StringBuilder();
		for (ASN1Encodable s : ASN1Sequence.getInstance(fields(principal)[1])) {
			b.append(b.length() == 0 ? "" : "/").append(s);
		}
		return b + "@" + realm;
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

	/** The explicitly tagged fields of a SEQUENCE (or one in an application tag) by tag number. */
	private static ASN1Primitive[] fields(ASN1Primitive p) {
		if (p instanceof ASN1TaggedObject) {
			p = ((ASN1TaggedObject) p).getExplicitBaseObject().toASN1Primitive();
		}
		ASN1Primitive[] f = new ASN1Primitive[16];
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
