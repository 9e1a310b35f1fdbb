package com.privitra.gateway.connection;

import java.util.Date;

/**
 * A shared link to a server of the server list, with an optional password and an end time.
 */
public class SymLink {
	public String id;
	/** The server id the link opens. */
	public String resourceId;
	public String password;
	/** End of validity in ms; 0 for none. */
	public long validTo;
	public boolean disabled;

	public boolean isValid() {
		return !disabled && resourceId != null && (validTo == 0 || validTo > System.currentTimeMillis());
	}

	public String getPassword() {
		return password;
	}

	public String getResourceId() {
		return resourceId;
	}

	public Date getValidTo() {
		return new Date(validTo);
	}
}
