package net.renvatec.kerberos.type;

/**
 * PA-DATA types (RFC 4120 7.5.2, RFC 4556, MS-KILE) of the requests the gateway sends.
 */
public enum KerberosPreAuthenticationType {
	PA_TGS_REQ(1),
	PA_ENC_TIMESTAMP(2),
	PA_PK_AS_REQ(16),
	PA_PK_AS_REP(17),
	PA_PAC_REQUEST(128);

	private final int value;

	KerberosPreAuthenticationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
