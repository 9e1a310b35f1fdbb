package com.privitra;

/**
 * A session event for the monitor; type 0 created, 1 client disconnected, 2 closed.
 */
public class UserEvent {
	public final String user;
	public final String server;
	public final long time;
	public final int type;

	public UserEvent(String user, String server, long time, int type) {
		this.user = user;
		this.server = server;
		this.time = time;
		this.type = type;
	}
}
