package com.privitra.gateway.plugin;

import java.util.Map;

/**
 * Sees, and may replace, the properties of a session's handshake.
 */
public interface HandshakeInterface {
	public Map<String, String> onHandshake(Map<String, String> properties);
}
