package com.privitra;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

	/** Sets up the Kerberos context; Kerberos comes with the Kerberos issue. */
	public void initKerberos(String domain, String userName, HashMap<String, List<InetSocketAddress>> realms,
			String password, String description, String serverName, boolean isSmartCard, boolean useCache,
			boolean isTSGatewayUsed) {
		throw new UnsupportedOperationException("Kerberos is not available yet");
	}

	/** Builds the PKINIT AuthPack; Kerberos comes with the Kerberos issue. */
	public byte[] buildAuthPack() {
		throw new UnsupportedOperationException("Kerberos is not available yet");
	}

	/** Runs CredSSP with Kerberos (SPNEGO); Kerberos comes with the Kerberos issue. */
	public void authenticateKerberos(String domain, String userName, HashMap<String, List<InetSocketAddress>> realms,
			String password, String description, byte[] serverKey, TsOutput out, TsInput in, String hostName,
			String serverName, boolean isSmartCard, boolean useCache, String gatewayHostName,
			boolean isTSGatewayUsed) {
		throw new UnsupportedOperationException("Kerberos is not available yet");
	}

	/** Decrypts a Remote Credential Guard payload; Kerberos comes with the Kerberos issue. */
	public byte[] decryptPayload(byte[] data) throws ForwardDvcException {
		throw new ForwardDvcException("Kerberos is not available yet");
	}
}
