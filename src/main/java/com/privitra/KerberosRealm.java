package com.privitra;

/**
 * A Kerberos realm name.
 */
public class KerberosRealm {
	private final String name;

	/** A realm; the name must not be empty. */
	public KerberosRealm(String name) throws ForwardDvcException {
		if (name == null || name.isEmpty()) {
			throw new ForwardDvcException("Empty Kerberos realm");
		}
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
