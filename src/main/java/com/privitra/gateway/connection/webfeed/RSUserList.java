/*
 * Keeps an in-memory list of users whose credentials and server ids come from a web feed at a
 * fixed url. getUserByName(name, password) reuses a stored user only when the password matches,
 * the user already has server ids and web-feed caching is on in Config. Otherwise it opens the
 * feed with the given credentials, copies the feed's timestamp and cookie onto the user, adds the
 * feed's connections to the shared RSServerList and stores their ids on the user. The inner
 * ServerUpdate thread asks the feed for changes since the user's last timestamp and applies them
 * the same way.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RSUserList implements UserListInterface {
	/**
	 * Filled only by getUserByName(name, password) after a feed open succeeds; getUserByName(name)
	 * returns the first entry here whose name matches.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private String url;
	private static final Logger logger = Logger.getLogger(RSUserList.class
			.getName());

	public RSUserList(String url) {
		this.url = url;
	}

	@Override
	public User getUserByName(String name, String password) {
		User user = getUserByName(name);
		// True only when a stored user exists and already has at least one server id, so a new
		// user or one with no servers always goes to the feed.
		boolean userExsit = (user != null && user.servers != null && user.servers.length != 0);
		// A missing user gets a new object so the feed path below can fill it in and register it.
		if (user == null) {
			user = new User();
		}

		// With caching off, the stored server ids are cleared and the code falls through to fetch
		// a new list; a password mismatch also falls through, so the feed, not the stored
		// password, decides whether the login succeeds.
		if (userExsit && user.password.equals(password)) {
			if (Config.getInstance().isWebfeedCache()) {

				updateServers(user);
				return user;
			} else {
				user.setServers(null);
			}
		}
		Connection[] servers;
		String cookie;
		try {
			// Any failure opening or reading the feed is logged and the method returns null.
			Connections con = RSWebFeed.open(url, name, password, null);

			user.lastUpdated = con.getLastUpdated();
			servers = con.getAll();
			cookie = con.getCookie();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
		try {
			user.isDomainUser = true;
			user.name = name;
			user.password = password;
			user.cookie = cookie;
			user.setTransferCredential(true);
			// contains relies on User.equals, so a user already taken from the list is not added a
			// second time.
			if (!users.contains(user)) {
				users.add(user);
			}
			// The shared server list is cast to RSServerList; a ClassCastException here is logged
			// and yields null, after the user has already been added to the list.
			RSServerList serverList = ((RSServerList) UserDataManager
					.getServerList());
			serverList.addServers(servers);
			updateUserServer(user, servers);

			return user;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Replaces the user's server ids with the connections' ids in the same order; an empty array
	 * leaves the user with no servers, so the next login goes to the feed again.
	 */
	private void updateUserServer(User user, Connection[] servers) {
		String[] ids = new String[servers.length];
		for (int i = 0, len = ids.length; i < len; i++) {
			ids[i] = servers[i].id;
		}
		user.setServers(ids);
	}

	private void updateServers(User user) {
	}

	/**
	 * Daemon thread that calls the feed with the user's cookie and last timestamp and, when a
	 * newer timestamp comes back, pushes the connections to the shared server list and refreshes
	 * the user's ids.
	 */
	class ServerUpdate extends Thread {
		private User user;

		public ServerUpdate(User user) {
			setName("ServerUpdate");
			setDaemon(true);
			this.user = user;
		}

		@Override
		public void run() {
			try {
				Connections con = RSWebFeed.update(url, user.cookie,
						user.lastUpdated, user.name, user.password);

				// A null result or an unchanged timestamp means there is nothing to apply.
				if (con == null) {
					return;
				}

				if (con.getLastUpdated().equals(user.lastUpdated)) {
					return;
				}
				user.lastUpdated = con.getLastUpdated();
				RSServerList serverList = ((RSServerList) UserDataManager
						.getServerList());
				serverList.updateServers(con.getAll());
				updateUserServer(user, con.getAll());
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean hasUsers() {
		// Always true, even before any user has been loaded.
		return true;
	}

	@Override
	public void onLogin(User user) {

	}

	@Override
	public User getUserByName(String username) {
		if (users == null)
			return null;

		// Linear scan with case-sensitive equals; the first match wins.
		for (User user : users) {
			if (user.name.equals(username)) {
				return user;
			}
		}
		return null;
	}

	@Override
	public void update(UserListInterface userList) {

	}

}
