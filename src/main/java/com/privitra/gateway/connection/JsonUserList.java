/*
 * Holds the parsed users file and finds users by name, by name and password, or by session id.
 * Each lookup scans the list in file order and returns the first match or null.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user list of the users file: {"defaultServers": [...], "groups": {...}, "users": [User, ...]}.
 */
public class JsonUserList extends AbstractUserList {
	public List<User> users = new ArrayList<User>();
	public Map<String, UserGroupList.Group> groups;

	static JsonUserList fromJson(String json) {
		JsonUserList list = new Gson().fromJson(json, JsonUserList.class);
		if (list.users == null) {
			list.users = new ArrayList<User>();
		}
		for (User u : list.users) {
			// Sessions are never read from the file: each user starts with a fresh empty list.
			u.connectedSessions = new ArrayList<String>();
		}
		return list;
	}

	@Override
	public User getUserByName(String name) {
		for (User u : users) {
			// Name matching ignores case and skips entries without a name.
			if (u.name != null && u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	@Override
	public User getUserByName(String name, String password) {
		User u = getUserByName(name);
		// A null password never matches; otherwise it must equal getPassword exactly.
		return u != null && password != null && password.equals(u.getPassword()) ? u : null;
	}

	@Override
	public User getUserBySession(String session) {
		for (User u : users) {
			// A null session id never matches.
			if (session != null && session.equals(u.session)) {
				return u;
			}
		}
		return null;
	}

	@Override
	public boolean hasUsers() {
		return !users.isEmpty();
	}
}
