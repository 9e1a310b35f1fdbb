package com.privitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.kerberos.messages.cssp.NegState;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Kerberos context of a CredSSP authentication: the client's realm and name, the password or the
 * smart card PIN and AuthPack relayed by the client, the PKINIT reply key. It runs the AS exchange
 * (encrypted timestamp or PKINIT), the TGS exchange for TERMSRV/host over TCP to the realm's KDCs,
 * builds the AP request in SPNEGO, takes the acceptor's AP reply and MIC and seals CredSSP's
 * messages with RFC 4121 Wrap tokens; Remote Credential Guard's operations use its keys.
 */
public class KerberosSession {
	private static final Logger logger = Logger.getLogger(KerberosSession.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int PREAUTH_REQUIRED = 25, ETYPE_INFO2 = 19;
	private static final ASN1ObjectIdentifier SPNEGO = new ASN1ObjectIdentifier("1.3.6.1.5.5.2");
	/** GSS checksum type of the AP request authenticator (RFC 4121 4.1.1). */
	private static final int GSS_CHECKSUM = 0x8003;
	/** Mutual authentication, confidentiality and integrity (RFC 4121 4.1.1.1). */
	private static final int GSS_FLAGS = 0x02 | 0x10 | 0x20;
	/** How long the client may take to decrypt the PKINIT reply, in ms. */
	private static final long REPLY_KEY_WAIT = 3 * 60 * 1000;

	public KerberosRealm realm;
	/** Smart card logon (PKINIT) rather than a password. */
	public boolean smartCard;
	public String user;
	public String clientPrincipal;
	public String pin;
	/** The AuthPack as the client signed it (a CMS SignedData ContentInfo). */
	public byte[] authPack;
	public EncryptionKey replyKey;
	/** The checksum of the AS request that came with the reply key. */
	public Checksum replyKeyChecksum;
	public final Object replyKeyLock = new Object();
	public volatile boolean replyKeyReceived;
	/** The AS reply whose session key (the TGT's) the shared-key operations use. */
	public KdcReply session;
	public final KerberosConfig config = new KerberosConfig();

	private final String password;
	private final Map<String, List<InetSocketAddress>> kdcs;
	private AsRequest asRequest;
	private byte[] asRequestBytes;
	private AsRepPart tgt;
	private Ticket tgtTicket;
	private AsRepPart service;
	private Ticket serviceTicket;
	private EncryptionKey subkey;
	private EncryptionKey acceptorSubkey;
	private long sequence;

	/** A context for the user (a name or a UPN) of the realm, with its password and the KDCs by realm. */
	public KerberosSession(String realm, String user, String password, Map<String, List<InetSocketAddress>> kdcs,
			boolean smartCard) throws ForwardDvcException {
		int at = user == null ? -1 : user.indexOf('@');
		this.user = at < 0 ? user : user.substring(0, at);
		String name = at < 0 ? realm : user.substring(at + 1);
		this.realm = new KerberosRealm(name == null ? null : name.toUpperCase());
		this.password = password;
		this.kdcs = kdcs;
		this.smartCard = smartCard;
	}

	/** Parses a user principal name; answers it as principal@REALM. */
	public String parsePrincipal(String upn) throws ForwardDvcException {
		try {
			return new PrincipalName(upn).format();
		} catch (KerberosException | RuntimeException e) {
			throw new ForwardDvcException("Invalid principal " + upn);
		}
	}

	private PrincipalName client() throws KerberosException {
		return new PrincipalName(1, user + "@" + realm);
	}

	private PrincipalName krbtgt() throws KerberosException {
		return new PrincipalName(2, "krbtgt/" + realm + "@" + realm);
	}

	private AsRequest newAsRequest() throws IOException, KerberosException {
		AsRequest as = new AsRequest(client(), krbtgt(), realm.toString(), config, null, null);
		as.fillBody(false, null, null);
		return as;
	}

	/**
	 * AS exchange with the password. The KDC's PREAUTH_REQUIRED error names the encryption type,
	 * salt and string-to-key parameters (ETYPE-INFO2) of the user's key; the request then goes
	 * again with the timestamp encrypted in that key.
	 */
	public void login() throws IOException, KerberosException {
		PrincipalName client = client();
		asRequest = newAsRequest();
		AsReply reply;
		EncryptionKey key;
		try {
			reply = asExchange(null);
			key = KerberosCrypto.stringToKey(password, PrincipalName.toRealmPrefixedString(client), reply.encodedReply.etype, null);
		} catch (KerberosException e) {
			if (e.errorCode != PREAUTH_REQUIRED || e.eData == null) {
				throw e;
			}
			key = keyOf(e.eData, PrincipalName.toRealmPrefixedString(client));
			byte[] timestamp = new DERSequence(new DERTaggedObject(0, KerberosTime.now().toAsn1())).getEncoded();
			byte[] encrypted = KerberosCrypto.encrypt(timestamp, key, KeyUsage.AS_REQ_PA_ENC_TS).encode();
			reply = asExchange(KerberosRequest.pa(PaDataType.PA_ENC_TIMESTAMP.getValue(), encrypted));
		}
		reply.decryptAsRep(key);
		takeTgt(reply);
	}

	/** The password's key after the first ETYPE-INFO2 entry of METHOD-DATA whose type is asked for. */
	private EncryptionKey keyOf(byte[] methodData, String defaultSalt) throws IOException, KerberosException {
		for (ASN1Encodable pa : ASN1Sequence.getInstance(methodData)) {
			ASN1Primitive[] f = ByteUtils.fields(pa.toASN1Primitive());
			if (ASN1Integer.getInstance(f[1]).intValueExact() != ETYPE_INFO2) {
				continue;
			}
			for (ASN1Encodable entry : ASN1Sequence.getInstance(ASN1OctetString.getInstance(f[2]).getOctets())) {
				ASN1Primitive[] e = ByteUtils.fields(entry.toASN1Primitive());
				int etype = ASN1Integer.getInstance(e[0]).intValueExact();
				if (Arrays.stream(config.etypes).anyMatch(t -> t == etype)) {
					return KerberosCrypto.stringToKey(password, e[1] == null ? defaultSalt : e[1].toString(), etype,
							e[2] == null ? null : ASN1OctetString.getInstance(e[2]).getOctets());
				}
			}
		}
		throw new KerberosException("The KDC named no encryption type of ours");
	}

	/**
	 * The PKINIT AuthPack (RFC 4556 3.2.1) for the client's card to sign: a PKAuthenticator over the
	 * body of the AS request sent with it; no Diffie-Hellman value, so the KDC encrypts the reply
	 * key to the card's certificate.
	 */
	public byte[] buildAuthPack() throws IOException, KerberosException {
		asRequest = newAsRequest();
		KerberosTime now = KerberosTime.now();
		byte[] body = asRequest.bodyEncoder.encode(asRequest.requestFlags);
		DERSequence pkAuthenticator = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, new ASN1Integer(RANDOM.nextInt(1000000))), new DERTaggedObject(1, now.toAsn1()),
				new DERTaggedObject(2, new ASN1Integer(asRequest.nonce)), new DERTaggedObject(3, new DEROctetString(sha1(body))) });
		return new DERSequence(new DERTaggedObject(0, pkAuthenticator)).getEncoded();
	}

	/**
	 * AS exchange with the signed AuthPack. The KDC's encKeyPack goes to the client (message 5),
	 * whose card decrypts it and answers the ReplyKeyPack; its checksum must cover this request.
	 */
	public void loginWithCard(DataSink sink) throws IOException, KerberosException {
		if (asRequest == null || authPack == null) {
			throw new KerberosException("No signed AuthPack from the client");
		}
		byte[] paPkAsReq = new DERSequence(new DERTaggedObject(false, 0, new DEROctetString(authPack))).getEncoded();
		AsReply reply = asExchange(KerberosRequest.pa(PaDataType.PA_PK_AS_REQ.getValue(), paPkAsReq));
		byte[] pkAsRep = reply.padataValue(PaDataType.PA_PK_AS_REP.getValue());
		ASN1TaggedObject choice = pkAsRep == null ? null : ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(pkAsRep));
		if (choice == null || choice.getTagNo() != 1) {
			throw new KerberosException("The KDC answered no encKeyPack");
		}
		sink.sendMessage(ASN1OctetString.getInstance(choice, false).getOctets(), (byte) 5);
		long end = System.currentTimeMillis() + REPLY_KEY_WAIT;
		synchronized (replyKeyLock) {
			while (!replyKeyReceived && System.currentTimeMillis() < end) {
				try {
					replyKeyLock.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					throw new KerberosException("Interrupted while waiting for the reply key");
				}
			}
		}
		if (!replyKeyReceived || replyKey == null || replyKeyChecksum == null) {
			throw new KerberosException("No reply key from the client");
		}
		byte[] sum = KerberosCrypto.checksum(replyKeyChecksum.type, asRequestBytes, replyKey.keyValue, KeyUsage.TGS_REQ_AUTH_CKSUM.getValue());
		if (!MessageDigest.isEqual(sum, replyKeyChecksum.value)) {
			throw new KerberosException("The reply key's checksum does not cover the AS request");
		}
		reply.decryptAsRep(replyKey);
		takeTgt(reply);
	}

	private AsReply asExchange(ASN1Encodable padata) throws IOException, KerberosException {
		asRequestBytes = asRequest.encode(padata == null ? List.of() : List.of(padata));
		AsReply reply = new AsReply();
		reply.decode(exchange(asRequestBytes));
		return reply;
	}

	private void takeTgt(AsReply reply) throws KerberosException {
		if (reply.asRepPart.nonce != asRequest.nonce) {
			throw new KerberosException("AS reply nonce does not match");
		}
		tgt = reply.asRepPart;
		tgtTicket = reply.ticket;
		session = new KdcReply();
		session.encPart = new EncKdcReplyPart();
		session.encPart.key = tgt.sessionKey;
	}

	/** TGS exchange for TERMSRV/host with the TGT. */
	public void requestServiceTicket(String host) throws IOException, KerberosException {
		PrincipalName server = new PrincipalName(2, "TERMSRV/" + host + "@" + realm);
		TgsRequest request = new TgsRequest(server, server, config, null);
		config.checksumType = KerberosCrypto.checksumTypeOf(tgt.sessionKey.keyType);
		TgsReqBody authenticator = request.makeAuthenticator(new TicketCredential(client(), tgt), null);
		KerberosApRequest ap = new KerberosApRequest(new KerberosCredentials(tgtTicket));
		ap.authenticator = KerberosCrypto.encrypt(authenticator.encode(), tgt.sessionKey, KeyUsage.TGS_REQ_AUTH);
		TgsReply reply = new TgsReply();
		reply.decode(exchange(request.encode(List.of(KerberosRequest.pa(PaDataType.PA_TGS_REQ.getValue(), ap.encode())))));
		reply.decryptTgsRep(tgt.sessionKey);
		if (reply.tgsRepPart.nonce != request.nonce) {
			throw new KerberosException("TGS reply nonce does not match");
		}
		service = reply.tgsRepPart;
		serviceTicket = reply.ticket;
	}

	/** Remote Credential Guard's credentials of this logon: the service ticket, the TGT and its session key. */
	public TsCredentials remoteGuardCredentials() throws KerberosException {
		return new TsCredentials(serviceTicket, tgtTicket, tgt.sessionKey, client(), krbtgt());
	}

	/** The SPNEGO initial token with the AP request (mutual authentication, a subkey of ours). */
	public byte[] initSecContext() throws IOException, KerberosException {
		subkey = KerberosCrypto.randomKey(service.sessionKey.keyType);
		sequence = RANDOM.nextInt() & 0x3fffffffL;
		TgsReqBody authenticator = new TgsReqBody();
		authenticator.pvno = 5;
		authenticator.serviceName = client();
		authenticator.realm = authenticator.serviceName.realm;
		authenticator.till = KerberosTime.now();
		authenticator.kdcOptions = RANDOM.nextInt(1000000);
		authenticator.encKey = subkey;
		authenticator.nonce = (int) sequence;
		authenticator.encryptedAuth = new EncryptedData();
		authenticator.encryptedAuth.etype = GSS_CHECKSUM;
		authenticator.encryptedAuth.cipher = new byte[24];
		authenticator.encryptedAuth.cipher[0] = 16;
		ByteUtils.writeInt(GSS_FLAGS, authenticator.encryptedAuth.cipher, 20, false);
		ApOptions options = new ApOptions();
		options.flags.bits = ApOptions.MUTUAL_REQUIRED;
		KerberosApRequest ap = new KerberosApRequest(new KerberosCredentials(serviceTicket), options);
		ap.authenticator = KerberosCrypto.encrypt(authenticator.encode(), service.sessionKey, KeyUsage.AP_REQ_AUTH);
		byte[] krb5 = new ApReqToken(KerberosConfig.KRB5, new TokenMessage(0x0100, ap.encode()).toBytes()).encodeApplication();
		return new ApReqToken(SPNEGO, new NegTokenInit(config.mechanisms, krb5).encode()).encodeApplication();
	}

	/**
	 * Takes the acceptor's SPNEGO answer: the AP reply (its subkey and sequence number) and its
	 * mechListMIC, which must be right. Answers the initiator's mechListMIC token to send when the
	 * acceptor sent one or asked for one, else null.
	 */
	public byte[] acceptContext(byte[] token) throws IOException, KerberosException {
		NegTokenResp response = new NegTokenResp();
		response.decode(token);
		if (response.negState == NegState.REJECT || response.responseToken == null
				|| !(response.responseToken.authBody.innerBody instanceof KerberosApReply)) {
			throw new KerberosException("The acceptor rejected the Kerberos token");
		}
		response.responseToken.decodeEncApRepPart(service.sessionKey);
		acceptorSubkey = response.getSessionKey();
		EncryptionKey key = key();
		config.checksumType = KerberosCrypto.checksumTypeOf(key.keyType);
		MicTokenV2 mic = response.micToken == null ? null : response.micToken.micToken;
		if (mic != null && !MessageDigest.isEqual(mic.checksum, mic.calculateChecksum(config, key, true))) {
			throw new KerberosException("The acceptor's mechListMIC is wrong");
		}
		if (mic == null && response.negState == NegState.ACCEPT_COMPLETED) {
			return null;
		}
		MicTokenV2 own = new MicTokenV2((int) sequence++);
		own.flags = acceptorSubkey == null ? 0 : WrapToken.ACCEPTOR_SUBKEY;
		byte[] header = own.buildHeader();
		byte[] sum = own.calculateChecksum(config, key, false);
		byte[] ownMic = Arrays.copyOf(header, 16 + sum.length);
		System.arraycopy(sum, 0, ownMic, 16, sum.length);
		return new NegTokenResp(NegState.ACCEPT_COMPLETED, null, ownMic).encode();
	}

	private EncryptionKey key() {
		return acceptorSubkey != null ? acceptorSubkey : subkey;
	}

	/** Seals the data for the acceptor (the next sequence number). */
	public byte[] wrap(byte[] data) throws KerberosException {
		return WrapToken.wrap(key(), acceptorSubkey != null, sequence++, data);
	}

	/** Opens a token the acceptor sealed. */
	public byte[] unwrap(byte[] token) throws KerberosException {
		return WrapToken.unwrap(key(), token);
	}

	private byte[] exchange(byte[] request) throws IOException, KerberosException {
		List<InetSocketAddress> list = kdcs == null ? null : kdcs.get(realm.toString());
		if (list == null || list.isEmpty()) {
			throw new KerberosException("No KDC for realm " + realm);
		}
		IOException failure = null;
		for (InetSocketAddress kdc : list) {
			try (Socket s = new Socket()) {
				s.connect(kdc, 5000);
				s.setSoTimeout(30000);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(request.length);
				out.write(request);
				out.flush();
				DataInputStream in = new DataInputStream(s.getInputStream());
				int length = in.readInt();
				byte[] reply = new byte[length];
				in.readFully(reply);
				return reply;
			} catch (IOException e) {
				logger.log(Level.INFO, "KDC " + kdc + " failed", e);
				failure = e;
			}
		}
		throw failure;
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Remote Credential Guard's check of a key a call names: 0 when it is the TGT's session key, 2
	 * for another key (one the server holds, such as a service ticket's session key), 1 when this
	 * session has no Kerberos logon.
	 */
	public byte[] validateEncryptedKey(byte[] key) {
		if (session == null || session.encPart == null || session.encPart.key == null) {
			return new byte[] { 1 };
		}
		return new byte[] { (byte) (MessageDigest.isEqual(key, session.encPart.key.keyValue) ? 0 : 2) };
	}

	/** Seals a Remote Credential Guard message with the CredSSP context (a Wrap token). */
	public byte[] encryptPayload(byte[] data) throws ForwardDvcException {
		if (key() == null) {
			throw new ForwardDvcException("No Kerberos context");
		}
		try {
			return wrap(data);
		} catch (KerberosException e) {
			throw new ForwardDvcException(e.getMessage());
		}
	}

	/** Opens a Remote Credential Guard message the server sealed with the CredSSP context. */
	public byte[] decryptPayload(byte[] data) throws ForwardDvcException {
		if (key() == null) {
			throw new ForwardDvcException("No Kerberos context");
		}
		try {
			return unwrap(data);
		} catch (KerberosException e) {
			throw new ForwardDvcException(e.getMessage());
		}
	}

	/**
	 * The checksum of a TGS request body (key usage 6) as a DER Checksum; the key's own checksum
	 * type when the type asked for is unknown.
	 */
	public byte[] computeTgsChecksum(byte[] data, EncryptionKey key, ChecksumType checksumType) throws ForwardDvcException {
		try {
			EncryptedData sum = new EncryptedData();
			sum.etype = checksumType == null || checksumType == ChecksumType.UNKNOWN ? KerberosCrypto.checksumTypeOf(key.keyType)
					: checksumType.getValue();
			sum.cipher = KerberosCrypto.checksum(sum.etype, data, key.keyValue, KeyUsage.TGS_REQ_AUTH_CKSUM.getValue());
			return sum.encodeChecksum();
		} catch (KerberosException | IOException e) {
			throw new ForwardDvcException(e.getMessage());
		}
	}

	/** Encrypts with the key under the usage; answers the DER EncryptedData. */
	public byte[] encrypt(byte[] data, EncryptionKey key, KeyUsage usage) throws ForwardDvcException {
		try {
			return KerberosCrypto.encrypt(data, key, usage).encode();
		} catch (KerberosException | IOException e) {
			throw new ForwardDvcException(e.getMessage());
		}
	}

	/** Decrypts a cipher text with the key under the usage. */
	public byte[] decrypt(byte[] data, EncryptionKey key, KeyUsage usage) throws ForwardDvcException {
		try {
			return KerberosCrypto.decrypt(data, key, usage.getValue());
		} catch (KerberosException e) {
			throw new ForwardDvcException(e.getMessage());
		}
	}

	/** A KDC reply as far as it is kept: its decrypted part. */
	public static class KdcReply {
		public EncKdcReplyPart encPart;
	}

	/** The decrypted part of a KDC reply: the session key. */
	public static class EncKdcReplyPart {
		public EncryptionKey key;
	}
}
