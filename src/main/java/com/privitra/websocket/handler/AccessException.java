package com.privitra.websocket.handler;

/**
 * A session asked for something its rights don't allow.
 */
public class AccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
