package com.privitra;

/**
 * Builds a one-byte DER identifier from its class bits (0x00, 0x40, 0x80, 0xc0), the constructed
 * bit and a tag number below 31; tag, create and build are the same under the callers' names.
 */
public final class DerTag {
	private DerTag() {
	}

	public static byte tag(byte cls, boolean constructed, byte num) {
		return (byte) (cls & 0xc0 | (constructed ? 0x20 : 0) | num & 0x1f);
	}

	public static byte create(byte cls, boolean constructed, byte num) {
		return tag(cls, constructed, num);
	}

	public static byte build(byte cls, boolean constructed, byte num) {
		return tag(cls, constructed, num);
	}
}
