package com.privitra;

/**
 * A session refused by the licence, for the monitor; code 1 no valid licence, 2 expired.
 */
public class LicenseEvent {
	public final long time;
	public final int code;
	public final String user;

	public LicenseEvent(long time, int code, String user) {
		this.time = time;
		this.code = code;
		this.user = user;
	}
}
