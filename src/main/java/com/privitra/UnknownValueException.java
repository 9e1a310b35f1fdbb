package com.privitra;

/**
 * An unknown protocol value was met while decoding.
 */
public class UnknownValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownValueException(String message) {
		super(message);
	}
}
