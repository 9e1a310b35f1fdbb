package com.privitra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * State of one CredSSP authentication: the NTLM or Kerberos context, the server's last request,
 * the negotiated version and the digest of the public key binding.
 */
public class CredSspSession {
	static final Logger logger = Logger.getLogger(CredSspSession.class.getName());

	/** Magic of the client-to-server public key hash (MS-CSSP 3.1.5, version 5 and later). */
	static final byte[] CLIENT_SERVER_HASH_MAGIC = "CredSSP Client-To-Server Binding Hash\0"
			.getBytes(StandardCharsets.US_ASCII);
	/** Magic of the server-to-client public key hash. */
	static final byte[] SERVER_CLIENT_HASH_MAGIC = "CredSSP Server-To-Client Binding Hash\0"
			.getBytes(StandardCharsets.US_ASCII);

	public NtlmContext ntlm;
	public KerberosSession kerberos;
	/** The server's answer to the negotiate request. */
	public TsRequest challenge;
	/** The highest CredSSP version seen from the server. */
	public int version;
	public MessageDigest digest;

	private final DataSink sink;

	public CredSspSession(DataSink sink) {
		this.sink = sink;
	}

	/**
	 * Sets up the Kerberos context. The arguments come by position from the RDP connection: the
	 * realm, the domain (the realm when none is given), the KDCs by realm, the user (a name or a
	 * UPN), the password (or PIN), the server's name, the smart card flag, Remote Credential Guard
	 * and the ticket cache.
	 */
	public void initKerberos(String domain, String userName, HashMap<String, List<InetSocketAddress>> realms,
			String password, String description, String serverName, boolean isSmartCard, boolean useCache,
			boolean isTSGatewayUsed) throws ForwardDvcException {
		String realm = domain != null && !domain.isEmpty() ? domain
				: userName != null && !userName.isEmpty() ? userName.toUpperCase()
				: realms != null && !realms.isEmpty() ? realms.keySet().iterator().next() : null;
		kerberos = new KerberosSession(realm, password, description, realms, isSmartCard);
	}

	/** Builds the PKINIT AuthPack for the client's card to sign. */
	public byte[] buildAuthPack() throws IOException, KerberosException {
		return kerberos.buildAuthPack();
	}

	/**
	 * Runs CredSSP with Kerberos in SPNEGO (MS-CSSP 3.1.5): AS and TGS exchanges for
	 * TERMSRV/serverName, the AP request, the acceptor's AP reply and mechListMIC, then pubKeyAuth
	 * and the TSCredentials sealed with Wrap tokens (with remoteGuard the tickets, no password).
	 * The arguments come by position as for initKerberos; serverKey is the server's public key.
	 */
	public void authenticateKerberos(String domain, String userName, HashMap<String, List<InetSocketAddress>> realms,
			String password, String description, byte[] serverKey, TsOutput out, TsInput in, String hostName,
			String serverName, boolean isSmartCard, boolean remoteGuard, String gatewayHostName,
			boolean isTSGatewayUsed) throws IOException, KerberosException, CredSspException, NoSuchAlgorithmException {
		if (isSmartCard) {
			kerberos.loginWithCard(sink);
		} else {
			kerberos.login();
		}
		kerberos.requestServiceTicket(serverName);
		TsRequest request = new TsRequest();
		request.version = 6;
		request.negoTokens = new NegoData(new byte[][] { kerberos.initSecContext() });
		TsRequest reply = exchange(request, out, in);
		if (reply.negoTokens == null || reply.negoTokens.tokens.length != 1) {
			throw new CredSspException("No SPNEGO answer in the TSRequest");
		}
		byte[] mic = kerberos.acceptContext(reply.negoTokens.tokens[0]);

		request = new TsRequest();
		request.version = 6;
		request.negoTokens = mic == null ? null : new NegoData(new byte[][] { mic });
		byte[] expected;
		if (version < 5) {
			request.pubKeyAuth = kerberos.wrap(serverKey);
			expected = serverKey.clone();
			expected[0]++;
		} else {
			request.clientNonce = new byte[32];
			new SecureRandom().nextBytes(request.clientNonce);
			digest = MessageDigest.getInstance("SHA-256");
			request.pubKeyAuth = kerberos.wrap(hash(CLIENT_SERVER_HASH_MAGIC, request.clientNonce, serverKey));
			expected = hash(SERVER_CLIENT_HASH_MAGIC, request.clientNonce, serverKey);
		}
		reply = exchange(request, out, in);
		if (reply.pubKeyAuth == null || !MessageDigest.isEqual(expected, kerberos.unwrap(reply.pubKeyAuth))) {
			throw new CredSspException("Invalid public key proof from the server");
		}
		TsCredentials credentials = remoteGuard ? kerberos.remoteGuardCredentials()
				: isSmartCard ? new TsCredentials(kerberos.realm.toString(), kerberos.user, kerberos.pin)
				: new TsCredentials(userName, password, description);
		request = new TsRequest();
		request.version = 6;
		request.authInfo = kerberos.wrap(credentials.encode());
		request.write(out);
		out.stream.flush();
		logger.fine("Kerberos auth finished");
	}

	private TsRequest exchange(TsRequest request, TsOutput out, TsInput in) throws IOException, CredSspException {
		request.write(out);
		out.stream.flush();
		TsRequest reply = new TsRequest();
		reply.read(in);
		if (reply.errorCode > 0) {
			throw new CredSspException("CredSSP auth error:" + reply.errorCode);
		}
		version = Math.max(version, reply.version);
		return reply;
	}

	private byte[] hash(byte[] magic, byte[] nonce, byte[] key) {
		digest.reset();
		digest.update(magic);
		digest.update(nonce);
		return digest.digest(key);
	}

	/** Opens a Remote Credential Guard payload with the Kerberos context. */
	public byte[] decryptPayload(byte[] data) throws ForwardDvcException {
		if (kerberos == null) {
			throw new ForwardDvcException("No Kerberos context");
		}
		return kerberos.decryptPayload(data);
	}
}
