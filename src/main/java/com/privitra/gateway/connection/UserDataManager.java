package com.privitra.gateway.connection;

import com.privitra.gateway.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server list and the user list, read from the files named by serversFile and usersFile in
 * gateway.conf and read again whenever a file changes. A missing file gives an empty list.
 */
public class UserDataManager {
	private static final Logger logger = Logger.getLogger(UserDataManager.class.getName());

	private static JsonServerList serverList;
	private static Path serverPath;
	private static long serverStamp = -1;
	private static JsonUserList userList;
	private static Path userPath;
	private static long userStamp = -1;
	private static SymLinkList symLinkList;
	private static Path symLinkPath;
	private static long symLinkStamp = -1;

	private static long stamp(Path p) {
		try {
			return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	private static String read(Path p, String empty) {
		try {
			return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : empty;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot read " + p, e);
			return empty;
		}
	}

	public static synchronized ServerListInterface getServerList() {
		Path p = Paths.get(Config.getInstance().getServersFile());
		long s = stamp(p);
		if (serverList == null || !p.equals(serverPath) || s != serverStamp) {
			serverList = JsonServerList.fromJson(read(p, "{}"), s);
			serverPath = p;
			serverStamp = s;
		}
		return serverList;
	}

	public static synchronized UserListInterface getUserList() {
		Path p = Paths.get(Config.getInstance().getUsersFile());
		long s = stamp(p);
		if (userList == null || !p.equals(userPath) || s != userStamp) {
			userList = JsonUserList.fromJson(read(p, "{}"));
			userPath = p;
			userStamp = s;
		}
		return userList;
	}

	/**
	 * The links of the file named by symlinksFile, read again when it changes.
	 */
	public static synchronized SymLinkList getSymLinkList() {
		Path p = Paths.get(Config.getInstance().getSymlinksFile());
		long s = stamp(p);
		if (symLinkList == null || !p.equals(symLinkPath) || s != symLinkStamp) {
			symLinkList = SymLinkList.fromJson(read(p, "{}"));
			symLinkPath = p;
			symLinkStamp = s;
		}
		return symLinkList;
	}

	/**
	 * The user groups of the users file, or null when it has none.
	 */
	public static synchronized UserGroupList getUserGroupList() {
		getUserList();
		if (userList.groups == null || userList.groups.isEmpty()) {
			return null;
		}
		UserGroupList list = new UserGroupList();
		list.groups = userList.groups;
		return list;
	}
}
