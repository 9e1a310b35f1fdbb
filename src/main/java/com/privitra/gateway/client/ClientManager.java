/*
 * Keeps one process-wide map from session id to live session handler, which is filled and emptied
 * by id and backs the session count and the SessionInformation lookups.
 */
package com.privitra.gateway.client;

import com.privitra.websocket.handler.AbstractSessionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live session handlers by session id.
 */
public class ClientManager implements SessionReaderInterface {
	private static final ClientManager instance = new ClientManager();
	private final Map<String, AbstractSessionHandler> handlers = new ConcurrentHashMap<String, AbstractSessionHandler>();

	public static ClientManager getInstance() {
		return instance;
	}

	public void add(AbstractSessionHandler handler) {
		// A second handler with the same id replaces the first.
		handlers.put(handler.getSessionId(), handler);
	}

	public void remove(String sessionId) {
		handlers.remove(sessionId);
	}

	/** The handler of a live session, or null. */
	public AbstractSessionHandler getHandler(String sessionId) {
		// ConcurrentHashMap refuses null keys, so a null id answers null here instead of throwing.
		return sessionId == null ? null : handlers.get(sessionId);
	}

	@Override
	public int getTotalClients() {
		return handlers.size();
	}

	@Override
	public SessionInformation getSessionInfo(String sessionId) {
		return getHandler(sessionId);
	}
}
