package com.privitra.gateway;

/**
 * Settings of one remote session, common to the protocols.
 */
public class SessionConfig {
	public String server;
	public int port;
	public String username;
	public int width;
	public int height;
	/** Recording of the session: 0 off, other values on. */
	public int sessionRecord;
	public int portCheckTimes;
	public int portCheckInterval;
}
