package com.privitra;

/**
 * A Kerberos exchange failed: a KRB-ERROR of the KDC (its error code kept), a message that does
 * not decode or a key that does not decrypt.
 */
public class KerberosException extends Exception {
	private static final long serialVersionUID = 1L;
	/** The KRB-ERROR code, 0 when the failure is no KDC error. */
	public int errorCode;
	/** The KRB-ERROR's e-data, if any. */
	public byte[] eData;

	public KerberosException(String message) {
		super(message);
	}

	public KerberosException(String message, Throwable cause) {
		super(message, cause);
	}
}
