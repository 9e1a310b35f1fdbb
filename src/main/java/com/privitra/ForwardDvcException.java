package com.privitra;

/**
 * A smart card or Remote Credential Guard message could not be handled.
 */
public class ForwardDvcException extends Exception {
	private static final long serialVersionUID = 1L;

	public ForwardDvcException(String message) {
		super(message);
	}
}
