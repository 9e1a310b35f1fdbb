package com.privitra.gateway.connection;

import com.privitra.gateway.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server list and the user list, read from the files named by serversFile and usersFile in
 * gateway.conf and read again whenever a file changes. A missing file gives an empty list.
 */
public class UserDataManager {
	private static final Logger logger = Logger.getLogger(UserDataManager.class.getName());

	private static final FileCache<JsonServerList> servers = new FileCache<JsonServerList>(JsonServerList::fromJson);
	private static final FileCache<JsonUserList> users = new FileCache<JsonUserList>((json, s) -> JsonUserList.fromJson(json));
	private static final FileCache<SymLinkList> symLinks = new FileCache<SymLinkList>((json, s) -> SymLinkList.fromJson(json));

	/**
	 * A list read from a JSON file (with the file's time), read again when the file or its name
	 * changes.
	 */
	private static final class FileCache<T> {
		private final BiFunction<String, Long, T> parse;
		private T value;
		private Path path;
		private long stamp = -1;

		FileCache(BiFunction<String, Long, T> parse) {
			this.parse = parse;
		}

		T get(String file) {
			Path p = Paths.get(file);
			long s = stamp(p);
			if (value == null || !p.equals(path) || s != stamp) {
				value = parse.apply(read(p, "{}"), s);
				path = p;
				stamp = s;
			}
			return value;
		}
	}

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
		return servers.get(Config.getInstance().getServersFile());
	}

	public static synchronized UserListInterface getUserList() {
		return users.get(Config.getInstance().getUsersFile());
	}

	/**
	 * The links of the file named by symlinksFile, read again when it changes.
	 */
	public static synchronized SymLinkList getSymLinkList() {
		return symLinks.get(Config.getInstance().getSymlinksFile());
	}

	/**
	 * The user groups of the users file, or null when it has none.
	 */
	public static synchronized UserGroupList getUserGroupList() {
		JsonUserList userList = users.get(Config.getInstance().getUsersFile());
		if (userList.groups == null || userList.groups.isEmpty()) {
			return null;
		}
		UserGroupList list = new UserGroupList();
		list.groups = userList.groups;
		return list;
	}
}
