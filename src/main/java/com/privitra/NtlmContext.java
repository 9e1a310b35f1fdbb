package com.privitra;

/**
 * NTLMv2 client context of CredSSP (MS-NLMP): builds the negotiate and authenticate messages,
 * then seals, signs and checks messages with the session keys.
 */
public class NtlmContext {
	/** Target name of the server's challenge. */
	public String targetName;
	public String userName;
	public String workstation;
	/** RC4 stream of the server-to-client sealing key. */
	public Rc4Cipher unsealCipher;

	/** A context for the user of the domain, with the password and the client host name. */
	public NtlmContext(String domain, String user, String password, String host) {
		this.userName = user;
		this.workstation = host;
	}

	/** The NEGOTIATE message. */
	public static byte[] createNegotiateMessage() {
		throw new UnsupportedOperationException("NTLM is not available yet");
	}

	/** The AUTHENTICATE message answering the challenge; negotiate is the message sent before (for the MIC). */
	public byte[] createAuthenticateMessage(byte[] challenge, byte[] negotiate) throws CredSspException {
		throw new UnsupportedOperationException("NTLM is not available yet");
	}

	/** Seals len bytes of in into out after its 16-byte signature room. */
	public void seal(byte[] in, byte[] out, int len) {
		throw new UnsupportedOperationException("NTLM is not available yet");
	}

	/** The 16-byte signature of len bytes of in. */
	public byte[] sign(byte[] in, int len) {
		throw new UnsupportedOperationException("NTLM is not available yet");
	}

	/** Checks the server's signature (first 16 bytes of signature) over len unsealed bytes after it in data. */
	public void verifySignature(byte[] data, int len, byte[] signature) throws CredSspException {
		throw new UnsupportedOperationException("NTLM is not available yet");
	}
}
