package net.renvatec.kerberos.type;

/**
 * Kerberos message types (RFC 4120 5.10), the application tag numbers of the messages.
 */
public enum KerberosMessageType {
	KRB_AS_REQ(10),
	KRB_AS_REP(11),
	KRB_TGS_REQ(12),
	KRB_TGS_REP(13),
	KRB_AP_REQ(14),
	KRB_AP_REP(15),
	KRB_ERROR(30),
	UNKNOWN(-1);

	private final int value;

	KerberosMessageType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The type of the number; UNKNOWN for an unlisted one. */
	public static KerberosMessageType fromValue(int value) {
		for (KerberosMessageType t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return UNKNOWN;
	}
}
