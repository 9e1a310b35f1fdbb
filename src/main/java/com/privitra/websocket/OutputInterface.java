package com.privitra.websocket;

import java.io.IOException;

/**
 * What a WebSocket handler sends its messages through.
 */
public interface OutputInterface {
	public boolean supportBinary();

	public void send(String text) throws IOException;

	public void send(byte[] data, int offset, int length) throws IOException;

	/**
	 * Ends the session with a close frame; code is added to 1000 (0 is a normal close).
	 */
	public void close(int code, String reason) throws IOException;
}
