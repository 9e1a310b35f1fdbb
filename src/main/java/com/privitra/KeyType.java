package com.privitra;

/**
 * A Kerberos number that selects how a key is used (encryption type or key usage).
 */
public final class KeyType {
	public final int value;

	private KeyType(int value) {
		this.value = value;
	}

	/** The KeyType of the number. */
	public static KeyType fromValue(int value) {
		return new KeyType(value);
	}
}
