package com.privitra;

/**
 * A client name of a Remote Credential Guard call: its name type and string, and the realm the
 * call names.
 */
public class KerberosName {
	public KerberosRealm realm;
	final PrincipalName principal;

	public KerberosName(int nameType, String name) throws ForwardDvcException {
		try {
			principal = new PrincipalName(nameType, name);
		} catch (KerberosException | RuntimeException e) {
			throw new ForwardDvcException("Invalid Kerberos name " + name);
		}
	}
}
