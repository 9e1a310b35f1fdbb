package com.privitra.gateway.connection;

/**
 * A server list that can be narrowed to one protocol.
 */
public interface ServerListEnhInterface extends ServerListInterface {
	/** The ids of the enabled servers of the protocol, or of all protocols for null. */
	public String[] getAllServers(String protocol);

	public String toJson(String protocol);

	public String toJsonNotConnected(String protocol);
}
