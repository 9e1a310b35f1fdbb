/*
 * Holds the parsed servers file with its modification time and answers lookups and client listings
 * from it. fromJson uses a shared Gson that reads and writes Path values as strings and leaves
 * HTML characters unescaped. Each public toJson variant calls the private toJson with a protocol
 * filter and a not-connected flag; that method drops disabled entries and serializes clones whose
 * logon values are cleared, so the cached entries keep theirs.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privitra.gateway.connection.json.PathTypeAdapter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The server list of the servers file: {"display": true, "servers": [Connection, ...]}.
 */
public class JsonServerList implements ServerListEnhInterface {
	private static final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
			.disableHtmlEscaping().create();

	public boolean display = true;
	public List<Connection> servers = new ArrayList<Connection>();
	/**
	 * Set only by fromJson from the file time; being transient, Gson never reads it from the file.
	 */
	transient long lastModified;

	static JsonServerList fromJson(String json, long lastModified) {
		JsonServerList list = gson.fromJson(json, JsonServerList.class);
		// An explicit "servers": null in the file leaves the field null, so it is replaced here
		// and the loops below need no null check.
		if (list.servers == null) {
			list.servers = new ArrayList<Connection>();
		}
		list.lastModified = lastModified;
		return list;
	}

	@Override
	public Connection getConnectionById(String id) {
		for (Connection c : servers) {
			// A null id matches nothing; an entry without id is found by its server value, as
			// getServerID falls back to it.
			if (id != null && id.equals(c.getServerID())) {
				return c;
			}
		}
		return null;
	}

	@Override
	public boolean isAllowed(String id) {
		Connection c = getConnectionById(id);
		// An id missing from the list counts as allowed; only a listed, disabled entry is refused.
		return c == null || !c.disabled;
	}

	@Override
	public boolean isDisplay() {
		return display;
	}

	@Override
	public boolean modifiedSince(long time) {
		return lastModified > time;
	}

	@Override
	public String[] getAllServers(String protocol) {
		List<String> ids = new ArrayList<String>();
		for (Connection c : servers) {
			// Case-insensitive against getProtocol, so "RDP" also picks entries with no protocol
			// set.
			if (!c.disabled && (protocol == null || protocol.equalsIgnoreCase(c.getProtocol()))) {
				ids.add(c.getServerID());
			}
		}
		return ids.toArray(new String[0]);
	}

	private String toJson(String protocol, boolean notConnected) {
		JsonArray array = new JsonArray();
		for (Connection c : servers) {
			if (c.disabled || (protocol != null && !protocol.equalsIgnoreCase(c.getProtocol()))
					|| (notConnected && c.getCurrentConnectionNumber() > 0)) {
				continue;
			}
			// The clone has its own option objects, so clearing credentials below leaves the
			// cached entry untouched.
			Connection copy = (Connection) c.clone();
			// The effective id is stored before server is cleared, so entries known only by server
			// still carry an id.
			copy.id = c.getServerID();
			copy.server = null;
			if (copy.rdp != null) {
				copy.rdp.username = copy.rdp.password = copy.rdp.domain = null;
			}
			if (copy.vnc != null) {
				copy.vnc.username = copy.vnc.password = null;
			}
			if (copy.ssh != null) {
				copy.ssh.username = copy.ssh.password = null;
			}
			// Gson skips the transient connection count.
			array.add(gson.toJsonTree(copy, Connection.class));
		}
		JsonObject json = new JsonObject();
		json.addProperty("lastModified", lastModified);
		json.add("servers", array);
		return gson.toJson(json);
	}

	@Override
	public String toJson() {
		return toJson(null, false);
	}

	@Override
	public String toJsonNotConnected() {
		return toJson(null, true);
	}

	@Override
	public String toJson(String protocol) {
		return toJson(protocol, false);
	}

	@Override
	public String toJsonNotConnected(String protocol) {
		return toJson(protocol, true);
	}
}
