package net.renvatec.kerberos.internal;

/**
 * Kerberos key usage numbers (RFC 4120 7.5.1, RFC 4121 2), named as krb5.h names them.
 */
public enum KeyUsage {
	AS_REQ_PA_ENC_TS(1),
	AS_REP_ENCPART(3),
	TGS_REQ_AD_SESSKEY(4),
	TGS_REQ_AD_SUBKEY(5),
	TGS_REQ_AUTH_CKSUM(6),
	TGS_REQ_AUTH(7),
	TGS_REP_ENCPART_SESSKEY(8),
	TGS_REP_ENCPART_SUBKEY(9),
	AP_REQ_AUTH(11),
	AP_REP_ENCPART(12),
	GSS_TOK_WRAP_INTEG(23),
	PA_SAM_CHALLENGE_CKSUM(25);

	private final int value;

	KeyUsage(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The usage of the number; an unlisted number throws IllegalArgumentException. */
	public static KeyUsage fromValue(int value) {
		for (KeyUsage u : values()) {
			if (u.value == value) {
				return u;
			}
		}
		throw new IllegalArgumentException("Unknown key usage " + value);
	}
}
