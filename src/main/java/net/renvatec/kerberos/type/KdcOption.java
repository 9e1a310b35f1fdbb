package net.renvatec.kerberos.type;

/**
 * KDC options (RFC 4120 5.4.1) by their bit number in the KDCOptions BIT STRING.
 */
public enum KdcOption {
	FORWARDABLE(1),
	RENEWABLE(8),
	CANONICALIZE(15),
	RENEW(30);

	private final int bit;

	KdcOption(int bit) {
		this.bit = bit;
	}

	/** The option as a 32-bit mask, bit 0 the most significant. */
	public int mask() {
		return 1 << (31 - bit);
	}
}
