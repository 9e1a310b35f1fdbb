package com.privitra;

/**
 * An unknown protocol value was met while decoding.
 */
public class jy extends Exception {
	private static final long serialVersionUID = 1L;

	public jy(String message) {
		super(message);
	}
}
