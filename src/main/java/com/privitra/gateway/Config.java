package com.privitra.gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The gateway's settings, read from gateway.conf (key = value lines, # starts a comment) and
 * written back by saveToFile().
 */
public class Config {
	private static final Logger logger = Logger.getLogger(Config.class.getName());
	private static Config instance;

	private final Path file;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private Config(Path file) throws IOException {
		this.file = file;
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				String l = line.trim();
				int eq = l.indexOf('=');
				if (l.isEmpty() || l.startsWith("#") || eq < 0) continue;
				values.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
			}
		} else {
			logger.warning("No settings file " + file.toAbsolutePath() + ", defaults are used");
		}
	}

	/**
	 * Reads the settings from file; getInstance() answers them from then on.
	 */
	public static synchronized Config load(Path file) throws IOException {
		instance = new Config(file);
		return instance;
	}

	/**
	 * The settings, read from gateway.conf in the working folder if none were loaded.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			try {
				load(Paths.get("gateway.conf"));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read gateway.conf", e);
			}
		}
		return instance;
	}

	public String get(String key, String def) {
		String v = values.get(key);
		return v == null || v.isEmpty() ? def : v;
	}

	public int getInt(String key, int def) {
		String v = get(key, null);
		return v == null ? def : Integer.parseInt(v);
	}

	public boolean getBoolean(String key, boolean def) {
		String v = get(key, null);
		return v == null ? def : "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "1".equals(v);
	}

	private String[] getList(String key) {
		String v = get(key, null);
		return v == null ? null : v.split("\\s*,\\s*");
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Writes the settings back: known lines keep their place and comments, new keys are added.
	 */
	public synchronized void saveToFile() throws IOException {
		List<String> out = new ArrayList<String>();
		Map<String, String> left = new LinkedHashMap<String, String>(values);
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				String l = line.trim();
				int eq = l.indexOf('=');
				String key = eq < 0 || l.startsWith("#") ? null : l.substring(0, eq).trim();
				if (key != null && left.containsKey(key)) {
					out.add(key + " = " + left.remove(key));
				} else if (key == null) {
					out.add(line);
				}
			}
		}
		for (Map.Entry<String, String> e : left.entrySet()) {
			out.add(e.getKey() + " = " + e.getValue());
		}
		Files.write(file, out, StandardCharsets.UTF_8);
	}

	public int getPort() {
		return getInt("port", 8080);
	}

	public String getBindAddress() {
		return get("bindAddress", null);
	}

	public boolean isSSL() {
		return getBoolean("ssl", false);
	}

	public String getKeyStore() {
		return get("keyStore", null);
	}

	public String getKeyStorePassword() {
		return get("keyStorePassword", null);
	}

	public String getTrustStore() {
		return get("trustStore", null);
	}

	public String getTrustStorePassword() {
		return get("trustStorePassword", null);
	}

	public String[] getSSLProtocols() {
		return getList("sslProtocols");
	}

	public String[] getCipherSuites() {
		return getList("cipherSuites");
	}

	public boolean isNeedClientAuth() {
		return getBoolean("needClientAuth", false);
	}

	public int getBacklog() {
		return getInt("backlog", 100);
	}

	public boolean isDNSLookup() {
		return getBoolean("dnsLookup", false);
	}

	public Path getWWWRoot() {
		return Paths.get(get("wwwRoot", "www")).toAbsolutePath();
	}

	public Path getWorkDir() {
		return Paths.get(get("workDir", ".")).toAbsolutePath();
	}

	public boolean isCacheEnabled() {
		return getBoolean("cache", true);
	}

	public int getSoTimeout() {
		return getInt("soTimeout", 30000);
	}

	public boolean isRedirectToHttps() {
		return getBoolean("redirectToHttps", false);
	}

	public int getRedirectPort() {
		return getInt("redirectPort", 443);
	}

	/**
	 * The port of the plain listener that redirects to https; 0 for none.
	 */
	public int getHttpPort() {
		return getInt("httpPort", 0);
	}

	public boolean isBasicAuth() {
		return getBoolean("basicAuth", false);
	}

	public boolean isProxyEnabled() {
		return getBoolean("proxyEnabled", false);
	}

	public String getLicenseFile() {
		return get("licenseFile", null);
	}

	/**
	 * The JSON file holding the users' two-factor (TOTP) keys.
	 */
	public String getTwoFAFile() {
		return get("twoFAFile", "twofa.json");
	}

	public String getServersFile() {
		return get("serversFile", "servers.json");
	}

	public String getUsersFile() {
		return get("usersFile", "users.json");
	}

	/**
	 * Two-factor login: 0 off, other values on.
	 */
	public int getTwoFA() {
		return getInt("twoFA", 0);
	}

	public String getOrganization() {
		return get("organization", "Gateway");
	}

	/**
	 * Whether users may reach servers that are not in their list.
	 */
	public boolean isAccessNotInList() {
		return getBoolean("accessNotInList", false);
	}

	public boolean isPasskeyEnabled() {
		return getBoolean("passkey", false);
	}

	/**
	 * Ms after which an idle user's login ends; 0 for never.
	 */
	public long getIdleUserSession() {
		return getInt("idleUserSession", 0) * 60000L;
	}

	private static String buildInfo(String key) {
		try (java.io.InputStream in = Config.class.getResourceAsStream("/build.properties")) {
			java.util.Properties p = new java.util.Properties();
			if (in != null) p.load(in);
			return p.getProperty(key, "");
		} catch (IOException e) {
			return "";
		}
	}

	public String getBuildNumber() {
		return buildInfo("buildNumber");
	}

	public String getBuildTime() {
		return buildInfo("buildTime");
	}

	/**
	 * The id of this gateway, made and saved on first use.
	 */
	public synchronized String getAppId() {
		String id = get("appId", null);
		if (id == null) {
			id = java.util.UUID.randomUUID().toString();
			put("appId", id);
			try {
				saveToFile();
			} catch (IOException e) {
				logger.warning("Cannot save appId: " + e.getMessage());
			}
		}
		return id;
	}

	public String getAdminName() {
		return get("adminName", "admin");
	}

	/**
	 * The administrator's password for the API; none by default, which refuses every request
	 * that needs it.
	 */
	public String getAdminPassword() {
		return get("adminPassword", null);
	}

	/** Whether SSH sessions are served. */
	public boolean isSSH() {
		return getBoolean("ssh", false);
	}

	/** Whether the client warns its user that the session is recorded. */
	public boolean getRecWarning() {
		return getBoolean("recWarning", false);
	}

	/** Minutes a saved session is kept; 0 for no saved sessions. */
	public int getSavedSessionTimeout() {
		return getInt("savedSessionTimeout", 0);
	}

	/** Whether files of a session may be viewed in the browser. */
	public boolean isFileViewable() {
		return getBoolean("fileViewable", true);
	}

	/** Whether a client may ask for recording with the sessionRecord parameter. */
	public boolean hasSessionRecordParam() {
		return getBoolean("sessionRecordParam", false);
	}

	/** Whether sessions may be opened only through a symlink. */
	public boolean isSymlinkOnly() {
		return getBoolean("symlinkOnly", false);
	}

	/** Whether a gateway user's name and password may log in to SSH servers. */
	public boolean isSshTransferCredential() {
		return getBoolean("sshTransferCredential", false);
	}

	/** The plugin manager; null, as no plugin is configured. */
	public com.privitra.gateway.plugin.ManagerInterface getPluginManager() {
		return null;
	}

	/** The JSON file of the symlinks. */
	public String getSymlinksFile() {
		return get("symlinksFile", "symlinks.json");
	}

	/**
	 * The writer of the session log named by csvFile (files name.N.csv of up to 10 MB), or null
	 * when none is named or it can't be opened.
	 */
	public com.privitra.RotatingFileWriter getCSVWrtier() {
		String f = get("csvFile", null);
		try {
			return f == null ? null : new com.privitra.RotatingFileWriter(Paths.get(f).toAbsolutePath(), 10L * 1024 * 1024);
		} catch (IOException e) {
			logger.warning("Cannot open the session log " + f + ": " + e);
			return null;
		}
	}

	/** The host that receives monitor events; null for none. */
	public String getMonitorServerHost() {
		return get("monitorServerHost", null);
	}

	public int getMonitorServerPort() {
		return getInt("monitorServerPort", 7070);
	}

	/** Bytes asked of the client per upload chunk. */
	public int getFileBlockSize() {
		return getInt("fileBlockSize", 32768);
	}

	/** Extensions of files that may not be uploaded. */
	public com.privitra.gateway.tool.FileFilter getFileFilter() {
		return new com.privitra.gateway.tool.FileFilter(getList("fileFilter"));
	}

	/** Largest upload in bytes; 0 for no limit. */
	public long getFileMaxSize() {
		return Long.parseLong(get("fileMaxSize", "0"));
	}

	/** The folder of the session recordings. */
	public String getRecDir() {
		return get("recDir", "recordings");
	}

	/** The relying party name shown by the browser when a passkey is made. */
	public String getRpName() {
		return get("rpName", getOrganization());
	}

	/** The JSON file of the registered passkeys. */
	public String getAuthStore() {
		return get("authStore", "passkeys.json");
	}

	/** Whether the keystroke timeline (PLAYSRT) reads recordings from recDir. */
	public boolean isRecDirPlayEnabled() {
		return getBoolean("recDirPlay", false);
	}

	/** Ms of pause after which typed text starts a new timeline entry. */
	public int getRecordingIndexingInterval() {
		return getInt("recordingIndexingInterval", 1000);
	}

	/** Ms the clipboard route waits for the browser's copied text (at most 3000 are used). */
	public int getCopyTimeout() {
		return getInt("copyTimeout", 1000);
	}

	/** Whether a download's Cookie must carry the session user's login random. */
	public boolean useHttpCookie() {
		return getBoolean("httpCookie", false);
	}

	/** Largest download in bytes; 0 for no limit. */
	public long getFileMaxSizeDownload() {
		return Long.parseLong(get("fileMaxSizeDownload", "0"));
	}

	/** Names refused for download (extensions or wildcard patterns), as fileFilter. */
	public com.privitra.gateway.tool.FileFilter getFileFilterDownload() {
		return new com.privitra.gateway.tool.FileFilter(getList("fileFilterDownload"));
	}
}
