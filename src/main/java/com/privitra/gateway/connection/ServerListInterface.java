package com.privitra.gateway.connection;

/**
 * The servers users may connect to.
 */
public interface ServerListInterface {
	public Connection getConnectionById(String id);

	/** Whether sessions may open the server: false for a disabled entry. */
	public boolean isAllowed(String id);

	/** Whether clients are shown the list. */
	public boolean isDisplay();

	/** Whether the list changed after the time (ms). */
	public boolean modifiedSince(long time);

	/** The enabled servers as JSON, without their credentials. */
	public String toJson();

	/** The same for the servers with no current connection. */
	public String toJsonNotConnected();
}
