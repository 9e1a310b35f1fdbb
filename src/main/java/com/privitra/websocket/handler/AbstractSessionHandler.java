package com.privitra.websocket.handler;

import com.privitra.CopyTextRequest;
import com.privitra.LicenseManager;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.http.handler.StreamType;
import com.privitra.license.License;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.Hex;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the WebSocket handlers that work on a user session: the licence gate, the login token,
 * the session's registration in ClientManager and its events to Sessions (create, login, close),
 * messages to the client and the recording's file name. Text to the client starts with a hex
 * code: "4D" a message (JSON), "8D" the session information (JSON).
 */
public abstract class AbstractSessionHandler extends AbstractHandler implements SessionInformation, HandlerInterface {
	private static final Logger logger = Logger.getLogger(AbstractSessionHandler.class.getName());
	private static final AtomicInteger counter = new AtomicInteger();
	private static final SecureRandom random = new SecureRandom();

	protected final int numericId = counter.incrementAndGet();
	private final String sessionId;
	protected String userIp;
	protected User usr;
	protected Connection connectTo;
	protected boolean readOnly;
	protected String userAgent;
	protected long startTime = System.currentTimeMillis();
	private volatile boolean registered, loggedIn, control = true;
	private long receivedBytes;
	private int joinMode;
	private boolean allowJoin;
	private String thumbnail;

	protected AbstractSessionHandler() {
		byte[] id = new byte[16];
		random.nextBytes(id);
		sessionId = Hex.toHex(id);
	}

	/**
	 * SHA-256 of the UTF-8 bytes of s.
	 */
	public static byte[] getHash(String s) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The licence in force, or null after telling the client (and the monitor) and ending the
	 * session when it is not valid or has expired.
	 */
	protected License checkLicense() throws IOException {
		License license = LicenseManager.getCurrent();
		if (license.isValid() && !license.isExpired()) {
			return license;
		}
		String msg = license.isValid() ? "The licence has expired" : "The gateway has no valid licence";
		logger.warning(msg + ", session refused @" + sessionId);
		Sessions.sendLicenseEventToMonitor(license.isValid() ? 2 : 1, properties == null ? null : properties.get("user"));
		showMessage(new Message(2, Information.ERROR_LICENSE, msg));
		exit();
		return null;
	}

	public void showMessage(String text) throws IOException {
		showMessage(new Message(2, Information.ERROR_GENERAL, text));
	}

	public void showMessage(Message message) throws IOException {
		out.send("4D" + message.toJson());
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public int getNumericId() {
		return numericId;
	}

	/**
	 * The random of the gateway user's login (his svSession cookie); null without a login.
	 */
	public String getUserRandom() {
		return usr == null ? null : usr.session;
	}

	/**
	 * Logs a file the client downloaded from the session.
	 */
	public void recordFileDownload(String file) {
		logger.info("Session " + sessionId + " downloaded " + file);
	}

	/**
	 * The gateway user of the login token; null when the user list has no users (no login is
	 * needed). Throws when the token matches no user's started session or the user may not open
	 * the server.
	 */
	public User authentication(String token, String server, String ip, String sid) throws ClientException {
		UserListInterface list = UserDataManager.getUserList();
		if (!list.hasUsers()) {
			return null;
		}
		User user = token == null ? null : list.getUserBySession(token);
		if (user == null || !user.verifyUser(token, server, ip)) {
			throw new ClientException("Not logged in", Information.INFO_LOGIN);
		}
		user.sessionConnected(sid);
		return user;
	}

	/**
	 * Behind a proxy (proxyEnabled), the server, port and user the proxy names in its gw_*
	 * headers.
	 */
	protected void initProxyForGateway(SessionConfig cfg, Config config) {
		if (!config.isProxyEnabled()) {
			return;
		}
		String v;
		if ((v = header.getHeader(HttpHeader.HEADER_PARAM_SERVER)) != null) {
			cfg.server = v;
		}
		if ((v = header.getHeader(HttpHeader.HEADER_PARAM_PORT)) != null) {
			cfg.port = NumberUtil.parseInt(v);
		}
		if ((v = header.getHeader(HttpHeader.HEADER_PARAM_USER)) != null) {
			cfg.username = v;
		}
	}

	/**
	 * Counts the session on the server-list entry it opens.
	 */
	protected void updateConnection(Connection conn, SessionConfig cfg) {
		conn.addConnection(1);
		logger.fine("Session " + sessionId + " opens " + conn.getServerID());
	}

	/**
	 * Registers the session (ClientManager, Sessions.create) on the first call, then sends its
	 * information to the client.
	 */
	protected void sendSessionInfo(boolean joined) throws IOException {
		synchronized (this) {
			if (!registered) {
				registered = true;
				ClientManager.getInstance().add(this);
				Sessions.create(sessionId, this, ClientManager.getInstance());
			}
		}
		out.send("8D{\"id\":\"" + sessionId + "\",\"numericId\":" + numericId + ",\"protocol\":\"" + getProtocol()
				+ "\",\"joined\":" + joined + "}");
	}

	public static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "1".equals(s);
	}

	/**
	 * Starts the recording in the recordings folder (recDir), named after the protocol, the start
	 * time and the session id.
	 */
	protected void startRecording() {
		try {
			Path dir = Paths.get(Config.getInstance().getRecDir());
			Files.createDirectories(dir);
			long now = System.currentTimeMillis();
			startRecording(dir.resolve(getProtocol() + "-" + now + "-" + sessionId).toString(), 0, now);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot create the recordings folder", e);
		}
	}

	public void addReceivedBytes(int n) {
		receivedBytes += n;
	}

	/**
	 * A binary control frame: its text from offset is a control command ('1' join mode, '2' ask
	 * for control, '3' give it up).
	 */
	protected void processClientControl(byte[] data, int offset) throws AccessException {
		String cmd = new String(data, offset, data.length - offset, StandardCharsets.UTF_8);
		if (cmd.isEmpty()) {
			return;
		}
		switch (cmd.charAt(0)) {
		case '1':
			setJoinMode(NumberUtil.parseInt(cmd.substring(1)));
			break;
		case '2':
			requestControl();
			break;
		case '3':
			refuseControl(NumberUtil.parseInt(cmd.substring(1)));
			break;
		default:
			break;
		}
	}

	protected void onClientDisconnected() {
		if (registered) {
			Sessions.clientDisconnected(sessionId, ClientManager.getInstance());
		}
	}

	/**
	 * The remote login succeeded (told once to Sessions).
	 */
	public void onLoggedin() {
		synchronized (this) {
			if (loggedIn) {
				return;
			}
			loggedIn = true;
		}
		if (registered) {
			Sessions.login(sessionId, this);
		}
	}

	protected void setJoinMode(int mode) {
		joinMode = mode;
	}

	/**
	 * Takes the control; a read-only session may not.
	 */
	protected void requestControl() throws AccessException {
		if (readOnly) {
			throw new AccessException("Session " + numericId + " is read-only");
		}
		control = true;
	}

	protected void refuseControl(int id) {
		if (id == numericId) {
			control = false;
		}
	}

	protected boolean hasControl() {
		return control;
	}

	protected void processAllowJoin(String value) {
		allowJoin = isTrue(value);
	}

	protected void processNotify(String text) {
		logger.info("Session " + sessionId + " notifies: " + text);
	}

	protected void processThumbnail(String data) {
		thumbnail = data;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * More JSON members of toJson(): the join mode and whether others may join.
	 */
	protected String getExtraJson() {
		return "\"joinMode\":" + joinMode + ",\"allowJoin\":" + allowJoin + ",\"received\":" + receivedBytes;
	}

	@Override
	public SessionInformation getParent() {
		return null;
	}

	@Override
	public java.util.Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public boolean hasLoggedIn() {
		return loggedIn;
	}

	/**
	 * A line of the session log: time, action, session id, protocol, server, port, user, client
	 * address.
	 */
	public String toCSV(String action) {
		SessionConfig cfg = getConfig();
		return String.join(",", csv(java.time.Instant.now().toString()), csv(action), csv(sessionId), csv(getProtocol()),
				csv(cfg == null ? null : cfg.server), cfg == null ? "" : String.valueOf(cfg.port),
				csv(cfg == null ? null : cfg.username), csv(userIp)) + "\n";
	}

	private static String csv(String s) {
		if (s == null) {
			return "";
		}
		return s.matches(".*[,\"\\r\\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	/**
	 * Ends the runner, tells Sessions and leaves ClientManager, then closes the WebSocket.
	 */
	@Override
	public void exit() {
		Runner runner = getRunner();
		if (runner != null) {
			runner.exit();
		}
		if (registered) {
			Sessions.close(sessionId, ClientManager.getInstance());
			ClientManager.getInstance().remove(sessionId);
		}
		if (connectTo != null) {
			connectTo.addConnection(-1);
		}
		if (usr != null) {
			usr.sessionDisconnected(sessionId);
		}
		super.exit();
	}

	protected abstract String getLoggedinUserName();

	public abstract User getUser();

	@Override
	public abstract SessionConfig getConfig();

	public abstract String getRecordingFile();

	public abstract Runner getRunner();

	public abstract int getSessioinType();

	public abstract String toJson();

	public abstract CopyTextRequest getCopyToText(String data, int sessionId);

	public abstract String toJsonTableRow();

	public abstract String getProtocol();

	public abstract void startRecording(String fileName, int colorDepth, long timeInMS);

	@Override
	public abstract boolean isJoinedSession();

	public abstract Path getFile(String fileId);

	public abstract boolean getFileStream(OutputStream output, String id);

	public abstract StreamType getFileStreamType(String id);
}
