package com.privitra;

/**
 * A Kerberos encryption type, as the Remote Credential Guard calls give it.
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
