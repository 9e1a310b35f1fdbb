package com.privitra;

import java.io.IOException;

/**
 * Sends a typed smart card message to the client during CredSSP authentication.
 */
public interface DataSink {
	/** Sends the payload (may be null) under the given message subtype. */
	void sendMessage(byte[] payload, byte subType) throws IOException;
}
