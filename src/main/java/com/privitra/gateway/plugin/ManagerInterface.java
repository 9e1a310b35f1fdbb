package com.privitra.gateway.plugin;

/**
 * A plugin manager: the plugins the gateway calls at points of a session.
 */
public interface ManagerInterface {
	public HandshakeInterface getHandshakePlugin();

	public SessionInterface getSessionPlugin();

	public PlayerInterface getPlayerPlugin();
}
