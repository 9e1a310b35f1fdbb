/*
 * Maps group names to groups in insertion order and collects the servers of each group that lists
 * a user.
 */
package com.privitra.gateway.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups of users that share servers.
 */
public class UserGroupList {
	/** A group: its users and its servers. */
	public static class Group {
		public String[] users;
		public String[] servers;
	}

	public Map<String, Group> groups = new LinkedHashMap<String, Group>();

	public Collection<String> getServersForUser(String user) {
		List<String> servers = new ArrayList<String>();
		for (Group g : groups.values()) {
			// Groups lacking users or servers are skipped; the user must equal a listed name
			// exactly.
			if (g.users != null && g.servers != null && List.of(g.users).contains(user)) {
				for (String s : g.servers) {
					// Drops duplicates in first-seen order: groups [s1,s2] and [s2,s3] give
					// [s1,s2,s3].
					if (!servers.contains(s)) servers.add(s);
				}
			}
		}
		return servers;
	}

	public boolean hasServer(String user, String server) {
		return getServersForUser(user).contains(server);
	}
}
