package com.privitra;

/**
 * The RDP server or the network level authentication refused the login.
 */
public class RdpAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public RdpAuthException(String message) {
		super(message);
	}

	public RdpAuthException(Throwable cause) {
		super(cause);
	}
}
