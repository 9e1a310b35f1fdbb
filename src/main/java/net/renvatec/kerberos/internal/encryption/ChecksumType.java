package net.renvatec.kerberos.internal.encryption;

/**
 * Kerberos checksum types (RFC 3961, RFC 3962, RFC 4757) that the AES and RC4 keys use.
 */
public enum ChecksumType {
	UNKNOWN(0, "unknown"),
	HMAC_SHA1_96_AES128(15, "hmac-sha1-96-aes128"),
	HMAC_SHA1_96_AES256(16, "hmac-sha1-96-aes256"),
	HMAC_MD5_ARCFOUR(-138, "hmac-md5-arcfour");

	private final int value;
	private final String name;

	ChecksumType(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	/** The type of the number; UNKNOWN for an unlisted one. */
	public static ChecksumType fromValue(int value) {
		for (ChecksumType t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return UNKNOWN;
	}
}
