package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

/**
 * A session listener also told when a session is ready for use.
 */
public interface SessionReady {
	public void onSessionReady(String sessionId, SessionInformation info);
}
