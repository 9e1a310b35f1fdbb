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
	/** Whether others may watch (join) the session. */
	public boolean shadowing;
	/** File rights: bit 2 download, bit 4 upload refused, bit 8 no viewing. */
	public int diskAction;
	/** The local address to connect from; null for any. */
	public String localBindAddr;

	/** Whether files may be downloaded (diskAction bit 2). */
	public boolean isDownloadable() {
		return (diskAction & 2) != 0;
	}
}
