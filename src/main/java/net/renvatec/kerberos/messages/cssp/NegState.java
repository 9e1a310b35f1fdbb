package net.renvatec.kerberos.messages.cssp;

/**
 * SPNEGO negState (RFC 4178 4.2.2).
 */
public enum NegState {
	ACCEPT_COMPLETED(0),
	ACCEPT_INCOMPLETE(1),
	REJECT(2),
	REQUEST_MIC(3);

	private final int value;

	NegState(int value) {
		this.value = value;
	}

	/** The DER ENUMERATED of the state. */
	public byte[] getValue() {
		return new byte[] { 0x0a, 1, (byte) value };
	}

	/** The state of the number; an unlisted one throws IllegalArgumentException. */
	public static NegState fromValue(int value) {
		for (NegState s : values()) {
			if (s.value == value) {
				return s;
			}
		}
		throw new IllegalArgumentException("Unknown negState " + value);
	}
}
