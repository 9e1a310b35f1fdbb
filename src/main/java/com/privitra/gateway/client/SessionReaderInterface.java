package com.privitra.gateway.client;

/**
 * Reads the live sessions.
 */
public interface SessionReaderInterface {
	public int getTotalClients();

	public SessionInformation getSessionInfo(String sessionId);
}
