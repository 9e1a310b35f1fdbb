package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.DERBitString;

/**
 * AP options (RFC 4120 5.5.1) of an AP request.
 */
public class ApOptions implements Cloneable {
	/** mutual-required */
	public static final int MUTUAL_REQUIRED = 1 << 29;
	public final Flags flags = new Flags();

	@Override
	public Object clone() {
		ApOptions o = new ApOptions();
		o.flags.bits = flags.bits;
		return o;
	}

	/** The 32 option bits, bit 0 the most significant. */
	public static class Flags {
		public int bits;

		/** The DER BIT STRING. */
		public byte[] encode() throws IOException {
			return new DERBitString(new byte[] { (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits })
					.getEncoded();
		}
	}
}
