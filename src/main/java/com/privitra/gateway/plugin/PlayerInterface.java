package com.privitra.gateway.plugin;

import java.util.Map;

/**
 * A player plugin: gives the stream of a recording named by the request parameters.
 */
public interface PlayerInterface {
	/** The recording, or null when the plugin has none. */
	public StreamInfo getInputStream(Map<String, String> parameters);
}
