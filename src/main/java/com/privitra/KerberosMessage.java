package com.privitra;

import java.io.IOException;

/**
 * Base of the Kerberos messages: protocol version (5) and message type. decodeBody is the name
 * the GSS token uses for decode.
 */
public abstract class KerberosMessage {
	public int protocolVersion = 5;
	public int messageType;

	public KerberosMessage() {
	}

	public KerberosMessage(int messageType) {
		this.messageType = messageType;
	}

	/** Decodes the message; this base knows no message. */
	public void decode(byte[] bytes) throws KerberosException, IOException {
		throw new KerberosException("No decoder for message type " + messageType);
	}

	public void decodeBody(byte[] bytes) throws IOException, KerberosException {
		decode(bytes);
	}
}
