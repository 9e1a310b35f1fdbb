package com.privitra.gateway.client;

/**
 * An error to be told to the client, with an Information code (0 when none).
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public ClientException(String message) {
		this(message, 0);
	}

	public ClientException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
