package com.privitra.gateway.connection;

/**
 * A user list with servers that users without servers of their own get.
 */
public abstract class AbstractUserList implements UserListInterface {
	public String[] defaultServers;

	public boolean hasDefaultServer(String serverId) {
		if (defaultServers != null) {
			for (String s : defaultServers) {
				if (s.equals(serverId)) {
					return true;
				}
			}
		}
		return false;
	}
}
