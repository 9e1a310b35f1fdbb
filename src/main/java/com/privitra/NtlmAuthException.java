package com.privitra;

/**
 * NTLM authentication within CredSSP failed; names the host, user and domain tried.
 */
public class NtlmAuthException extends RdpAuthException {
	private static final long serialVersionUID = 1L;

	public String host;
	public String user;
	public String domain;

	public NtlmAuthException(Exception cause) {
		super(cause);
	}
}
