package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;

/**
 * Told when a session is created, logs in and ends.
 */
public interface SessionInterface {
	public void onSessionCreated(String sessionId, SessionInformation info, SessionReaderInterface reader);

	public void onSessionLogin(String sessionId, SessionInformation info);

	public void onSessionTerminated(String sessionId, SessionReaderInterface reader);
}
