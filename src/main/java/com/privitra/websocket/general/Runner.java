package com.privitra.websocket.general;

/**
 * The worker of a session that talks to the remote host.
 */
public interface Runner {
	public void start();

	/** Ends the remote connection. */
	public void exit();
}
