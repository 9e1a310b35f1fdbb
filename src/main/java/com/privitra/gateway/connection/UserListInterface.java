package com.privitra.gateway.connection;

/**
 * The users who may log in to the gateway.
 */
public interface UserListInterface {
	public User getUserByName(String name);

	/** The user of that name and password, or null. */
	public User getUserByName(String name, String password);

	public boolean hasUsers();

	/** The user whose started session has this id, or null. */
	public User getUserBySession(String session);
}
