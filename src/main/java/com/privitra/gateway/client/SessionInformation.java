package com.privitra.gateway.client;

import com.privitra.gateway.SessionConfig;

import java.util.Map;

/**
 * What the session log and the plugins read of a live session.
 */
public interface SessionInformation {
	public String getSessionId();

	public SessionConfig getConfig();

	/** The request properties of the session. */
	public Map<String, String> getProperties();

	public boolean isJoinedSession();

	/** The session this one joined, or null. */
	public SessionInformation getParent();

	public boolean hasLoggedIn();
}
