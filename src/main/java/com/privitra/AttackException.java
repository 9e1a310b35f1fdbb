package com.privitra;

/**
 * Thrown when a client sends input that looks like an attack, such as an oversized header.
 */
public class AttackException extends Exception {
	private static final long serialVersionUID = 1L;

	public AttackException(String message) {
		super(message);
	}
}
