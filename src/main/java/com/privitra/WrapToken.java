package com.privitra;

import java.util.Arrays;

/**
 * RFC 4121 Wrap tokens with confidentiality (4.2.6.2), as CredSSP seals pubKeyAuth and authInfo
 * with Kerberos: a 16-byte header (05 04, flags, FF, EC, RRC, sequence number) followed by the
 * encryption of the data and the header.
 */
public final class WrapToken {
	/** Flag bits: sent by the acceptor, sealed, the acceptor's subkey is used. */
	public static final int SENT_BY_ACCEPTOR = 1, SEALED = 2, ACCEPTOR_SUBKEY = 4;
	private static final int INITIATOR_SEAL = 24, ACCEPTOR_SEAL = 22;

	private WrapToken() {
	}

	/** Seals the data as the initiator with the sequence number. */
	public static byte[] wrap(EncryptionKey key, boolean acceptorSubkey, long seq, byte[] data) throws KerberosException {
		byte[] header = header(SEALED | (acceptorSubkey ? ACCEPTOR_SUBKEY : 0), seq);
		byte[] plain = Arrays.copyOf(data, data.length + 16);
		System.arraycopy(header, 0, plain, data.length, 16);
		byte[] cipher = KerberosCrypto.encrypt(plain, key, INITIATOR_SEAL);
		byte[] token = Arrays.copyOf(header, 16 + cipher.length);
		System.arraycopy(cipher, 0, token, 16, cipher.length);
		return token;
	}

	/** Opens a token the acceptor sealed; its rotation (RRC) is undone and its header checked. */
	public static byte[] unwrap(EncryptionKey key, byte[] token) throws KerberosException {
		if (token.length < 16 || token[0] != 5 || token[1] != 4 || (token[2] & (SENT_BY_ACCEPTOR | SEALED)) != (SENT_BY_ACCEPTOR | SEALED)) {
			throw new KerberosException("Not a sealed Wrap token of the acceptor");
		}
		int ec = (token[4] & 0xff) << 8 | token[5] & 0xff;
		int n = token.length - 16;
		int rrc = n == 0 ? 0 : ((token[6] & 0xff) << 8 | token[7] & 0xff) % n;
		byte[] cipher = new byte[n];
		System.arraycopy(token, 16 + rrc, cipher, 0, n - rrc);
		System.arraycopy(token, 16, cipher, n - rrc, rrc);
		byte[] plain = KerberosCrypto.decrypt(cipher, key, ACCEPTOR_SEAL);
		int len = plain.length - 16 - ec;
		if (len < 0) {
			throw new KerberosException("Wrap token too short");
		}
		byte[] inner = Arrays.copyOfRange(plain, plain.length - 16, plain.length);
		for (int i = 0; i < 16; i++) {
			if (i != 6 && i != 7 && inner[i] != token[i]) {
				throw new KerberosException("Wrap token header does not match its sealed copy");
			}
		}
		return Arrays.copyOf(plain, len);
	}

	private static byte[] header(int flags, long seq) {
		byte[] h = { 5, 4, (byte) flags, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < 8; i++) {
			h[15 - i] = (byte) (seq >>> (8 * i));
		}
		return h;
	}
}
