package com.privitra.http.handler;

/**
 * An error of an HTTP handler; its message is sent to the client.
 */
public class HttpHandlerException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpHandlerException(String message) {
		super(message);
	}
}
