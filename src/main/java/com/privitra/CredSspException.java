package com.privitra;

/**
 * CredSSP (network level) authentication failed or the server answered out of protocol.
 */
public class CredSspException extends RdpAuthException {
	private static final long serialVersionUID = 1L;

	public CredSspException(String message) {
		super(message);
	}
}
