package com.privitra;

/**
 * A Kerberos realm name as the Kerberos message files use it.
 */
public class Realm {
	private final String name;

	/** A realm; the name must not be empty. */
	public Realm(String name) throws KerberosException {
		if (name == null || name.isEmpty()) {
			throw new KerberosException("Empty Kerberos realm");
		}
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
