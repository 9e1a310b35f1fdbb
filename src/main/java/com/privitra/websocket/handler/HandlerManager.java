package com.privitra.websocket.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a name (the first path segment of a WebSocket request) to a handler class and creates a new
 * instance for each session.
 */
public class HandlerManager {
	private static final Map<String, Class<?>> handlers = new HashMap<String, Class<?>>();

	public static synchronized void register(String name, Class<?> cls) {
		handlers.put(name, cls);
	}

	/**
	 * A new instance of the handler registered under name, or null for an unknown name.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHandlerByName(String name) throws ReflectiveOperationException {
		Class<?> cls;
		synchronized (HandlerManager.class) {
			cls = handlers.get(name);
		}
		return cls == null ? null : (T) cls.getDeclaredConstructor().newInstance();
	}
}
