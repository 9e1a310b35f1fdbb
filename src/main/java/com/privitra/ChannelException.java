package com.privitra;

/**
 * A malformed or unexpected PDU of the RDP connection or one of its channels.
 */
public class ChannelException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChannelException(String message) {
		super(message);
	}
}
