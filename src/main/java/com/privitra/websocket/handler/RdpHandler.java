package com.privitra.websocket.handler;

import com.privitra.AudioOutputChannel;
import com.privitra.AuthRedirectionChannel;
import com.privitra.ClipboardChannel;
import com.privitra.CopyTextRequest;
import com.privitra.CsdroidChannel;
import com.privitra.DeviceManager;
import com.privitra.DeviceRedirectionChannel;
import com.privitra.DynamicChannelManager;
import com.privitra.EncomspChannel;
import com.privitra.InputChannelHandler;
import com.privitra.LocalFileTransfer;
import com.privitra.MonitorDataHandler;
import com.privitra.PrinterDevice;
import com.privitra.RdpSessionRunner;
import com.privitra.RemoteGuardService;
import com.privitra.SmartCardContext;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.http.handler.StreamType;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.FileFrameSender;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.rdp.RdpParameter;
import com.privitra.websocket.rdp.smartcard.SmarCardStub;
import com.privitra.websocket.rdp.smartcard.SmartCardStubChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * Serves one RDP desktop over a WebSocket. The handshake builds an RdpConfig from the request
 * properties, passes the licence gate, the login token or symlink and the server list, then
 * starts an RdpSessionRunner whose MonitorDataHandler sends the updates to the browser. Text from
 * the browser takes the SSH session's codes (87 user agent, ED resize, 8D logged in, 8E control,
 * 85 close); binary frames start with a little-endian 16-bit type: 0x10 a key (flags: bit 0
 * release, bit 1 extended; scancode; the key's name in UTF-8), 0x11 a Unicode key (flags, code),
 * 0x12 the mouse (pointer flags, x, y), 0x13 the lock keys (toggle flags), 146 control, 58 a file
 * frame of the user's folder (as SSH's after its first byte), 0x1c a channel's data (its name in 8
 * bytes: the smart card's answers). The session joins the channels rdpsnd (sound frames, see
 * MonitorDataHandler), drdynvc (with the dynamic channel Microsoft::Windows::RDS::Input), encomsp,
 * CSDROID and cliprdr (the text /CLIP reads); encomsp tells the browser "8C1" when the shared
 * session lets it control, "8C0" when it no longer does.
 */
public class RdpHandler extends AbstractSessionHandler {
	private static final Logger logger = Logger.getLogger(RdpHandler.class.getName());
	/** A file frame of the user's folder (as SSH's after its first byte). */
	public static final int FRAME_FILE = 58;
	public static final int INPUT_KEY = 0x10, INPUT_UNICODE = 0x11, INPUT_MOUSE = 0x12, INPUT_SYNC = 0x13, CONTROL = 146;

	/** Told whether the shared session lets this participant control it. */
	public interface AttachListener {
		void attachEnabled();

		void attachDisabled();
	}

	protected RdpConfig cfg;
	protected MonitorDataHandler dataHandler;
	private RdpSessionRunner runner;
	private boolean exited;
	/** The user's folder: the drive, uploads, printed PDFs and downloads. */
	protected Path root;
	protected DeviceRedirectionChannel rdpdr;
	protected SmartCardStubChannel smartCard;
	protected LocalFileTransfer files;

	@Override
	public void processHandShake(String method, Map<String, String> properties) throws Exception {
		final Config config = Config.getInstance();
		final License license = checkLicense();
		if (license == null) {
			return;
		}
		if (properties.get("sessionRecord") != null && !config.hasSessionRecordParam()) {
			properties.remove("sessionRecord");
		}
		properties.put("_PARAM_SESSION_ID", getSessionId());
		properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
		final ManagerInterface mif = config.getPluginManager();
		if (mif != null && mif.getHandshakePlugin() != null) {
			properties = mif.getHandshakePlugin().onHandshake(properties);
		}
		userIp = properties.get("__ip");
		cfg = new RdpConfig();
		cfg.gatewaySessionId = getSessionId();
		cfg.localBindAddr = header.getLocalBindAddr();
		RdpParameter.toConfig(properties, cfg);
		initProxyForGateway(cfg, config);

		String symlink = properties.get("symlink");
		if (symlink == null) {
			if (config.isSymlinkOnly()) {
				throw new ClientException("Symlink connection only");
			}
			try {
				String token = properties.get("__SV_TOKEN_S");
				usr = authentication(token == null ? header.getCookie("__SV_TOKEN_S") : token, properties.get("server"), userIp,
						getSessionId());
			} catch (ClientException e) {
				showMessage(new Message(2, Information.INFO_LOGIN, null));
				logger.warning("User need to log in first @" + getSessionId() + " " + cfg.username);
				exit();
				return;
			}
		} else {
			SymLink link = UserDataManager.getSymLinkList().getSymLink(symlink);
			int errorCode = link == null || !link.isValid() ? Information.ERROR_INVALID_SYMLINK
					: link.getPassword() != null && !link.getPassword().equals(properties.get("pwd")) ? Information.ERROR_WRONG_SYMLINK_PWD : 0;
			if (errorCode > 0) {
				showMessage(new Message(2, errorCode, null));
				throw new Exception("code:" + errorCode);
			}
			cfg.server = link.getResourceId();
		}
		connectTo = overrideConfig(cfg);
		sendFeatures(license);
		sendSessionInfo(false);
		if (!isTrue(properties.get("binary")) && !out.supportBinary()) {
			throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
		}
		startRunner();
	}

	/** The server list's entry for the server: its address and RDP credentials. */
	private Connection overrideConfig(RdpConfig config) throws Exception {
		ServerListInterface sl = UserDataManager.getServerList();
		if (sl == null) {
			return null;
		}
		if (!sl.isAllowed(config.server)) {
			logger.warning("Access to " + config.server + " is blocked. @" + getSessionId());
			showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
			out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		Connection conn = sl.getConnectionById(config.server);
		if (conn == null) {
			return null;
		}
		updateConnection(conn, config);
		if (conn.server != null) {
			config.server = conn.server;
		}
		if (conn.rdp != null && conn.rdp.username != null && !conn.rdp.username.isEmpty()) {
			config.username = conn.rdp.username;
			config.password = conn.rdp.password == null ? "" : conn.rdp.password;
			config.domain = conn.rdp.domain == null ? "" : conn.rdp.domain;
		}
		return conn;
	}

	/**
	 * The feature word ("3B", as for SSH): the licence's bits and the defaults, without recording
	 * (0x40) unless it is on and warned of, shadowing (0x100) or saved sessions (0x400) where they
	 * are off.
	 */
	private void sendFeatures(License license) throws IOException {
		int c = license.arg2 | 0xECBD53;
		if ((c & 0x40) == 0) {
			cfg.sessionRecord = 0;
		} else if (cfg.sessionRecord == 0 || !Config.getInstance().getRecWarning()) {
			c &= ~0x40;
		}
		if ((c & 0x100) == 0) {
			cfg.shadowing = false;
		}
		if (Config.getInstance().getSavedSessionTimeout() <= 0) {
			c &= ~0x400;
		}
		byte[] d = new byte[4];
		DataUtil.setLittleEndian32(d, 0, c);
		out.send("3B" + Base64.encode(d, 0, d.length));
	}

	/** A runner with the session's channels; the data handler (and the recording) of the first one stays. */
	protected void startRunner() {
		boolean first = dataHandler == null;
		if (first) {
			dataHandler = new MonitorDataHandler(this);
		}
		cfg.dataProcessor = dataHandler;
		runner = new RdpSessionRunner(cfg);
		dataHandler.runner = runner;
		DynamicChannelManager dvc = new DynamicChannelManager();
		dvc.addChannel(new InputChannelHandler());
		if (cfg.remoteGuard) {
			dvc.addChannel(new AuthRedirectionChannel(new RemoteGuardService(runner)));
		}
		dataHandler.clipboard = new ClipboardChannel(dataHandler);
		Collections.addAll(runner.channels, new AudioOutputChannel(dataHandler), dvc, new EncomspChannel(attach), new CsdroidChannel(),
				deviceChannel(), dataHandler.clipboard);
		if (smartCard != null) {
			runner.smartCard = smartCard::sendData;
		}
		logger.info("Connecting to RDP server, server:" + cfg.server + " port:" + cfg.port + " user:" + cfg.username
				+ " sourceIp:" + header.getSourceIp());
		if (first && cfg.sessionRecord > 0) {
			startRecording();
		}
		runner.start();
	}

	/** Connects again with the new desktop size: a new runner and channels take over the session. */
	private void resize(int width, int height) {
		if (width > 0 && height > 0 && (width != cfg.width || height != cfg.height)) {
			runner.detach();
			cfg.width = width;
			cfg.height = height;
			startRunner();
		}
	}

	/** Tells the browser whether the shared session lets it control (8C1) or not (8C0). */
	private final AttachListener attach = new AttachListener() {
		@Override
		public void attachEnabled() {
			send("8C1");
		}

		@Override
		public void attachDisabled() {
			send("8C0");
		}

		private void send(String msg) {
			try {
				out.send(msg);
			} catch (IOException e) {
				logger.fine(e.getMessage());
			}
		}
	};

	/**
	 * The rdpdr channel with the devices the handshake asks for, all on the user's folder (under
	 * workDir): the drive (unless drive=0), a printer (printer=1), a card reader (smartcard=1).
	 */
	protected DeviceRedirectionChannel deviceChannel() {
		String name = usr != null && usr.name != null && !usr.name.isEmpty() ? usr.name : cfg.username;
		name = name.replaceAll("[^\\w.@-]", "_");
		root = Config.getInstance().getWorkDir().resolve(name.replace(".", "").isEmpty() ? "_" + name : name).normalize();
		try {
			Files.createDirectories(root);
		} catch (IOException e) {
			logger.warning("No folder " + root + ": " + e);
		}
		DeviceManager devices = new DeviceManager(cfg.hostname, root);
		devices.handler = this;
		rdpdr = new DeviceRedirectionChannel(devices);
		if (!"0".equals(property("drive"))) {
			rdpdr.queueDevice(new DeviceInfo("FILES", root));
		}
		rdpdr.printerEnabled = "1".equals(property("printer"));
		if ("1".equals(property("smartcard"))) {
			smartCard = new SmartCardStubChannel();
			smartCard.setOutput(out);
			smartCard.forwardDvc = runner;
			devices.smartCardContext = new SmartCardContext(rdpdr, devices, new SmarCardStub(smartCard));
			smartCard.dataSender = devices.smartCardContext;
		}
		files = new LocalFileTransfer(root, new FileFrameSender(this, new byte[] { FRAME_FILE, 0 }), false, this);
		files.setUpload((cfg.diskAction & 4) == 0);
		return rdpdr;
	}

	private String property(String key) {
		return properties == null ? null : properties.get(key);
	}

	@Override
	public void onText(String data) throws Exception {
		int cmd = NumberUtil.parseHexInt(data.substring(0, 2));
		String value = data.substring(2);
		addReceivedBytes(data.length());
		if (readOnly && cmd != 142) {
			return;
		}
		switch (cmd) {
		case 135: // user agent
			if (userAgent == null) {
				userAgent = value;
			} else if (!userAgent.equals(value)) {
				logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents");
				exit();
			}
			break;
		case 237: // resize: cols, rows, width, height
			String[] size = value.trim().split("\t");
			if (size.length == 4 && runner != null) {
				resize(NumberUtil.parseInt(size[2]), NumberUtil.parseInt(size[3]));
			}
			break;
		case 141:
			onLoggedin();
			break;
		case 142:
			processClientControl(value.getBytes(StandardCharsets.UTF_8), 0);
			break;
		case 133: // the browser closes
			onClientDisconnected();
			exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		addReceivedBytes(data.length);
		int type = DataUtil.getLittleEndian16(data, 0);
		if (type == CONTROL) {
			processClientControl(data, 2);
			return;
		}
		if (type == FRAME_FILE && files != null && !readOnly && data.length > 2) {
			files.add(Arrays.copyOfRange(data, 1, data.length));
			return;
		}
		if (type == MonitorDataHandler.FRAME_CHANNEL && smartCard != null && !readOnly && data.length > 10
				&& new String(data, 2, 8, StandardCharsets.US_ASCII).startsWith(smartCard.getName())) {
			smartCard.process(new DataView(Arrays.copyOfRange(data, 10, data.length)));
			return;
		}
		if (readOnly || !hasControl() || runner == null || data.length < 4) {
			return;
		}
		int flags = DataUtil.getLittleEndian16(data, 2);
		switch (type) {
		case INPUT_KEY:
			if (data.length > 6) {
				byte[] record = new byte[4 + data.length - 6];
				record[0] = (byte) (flags & 1);
				System.arraycopy(data, 6, record, 4, data.length - 6);
				dataHandler.getRecorder().record(MonitorDataHandler.RECORD_KEY_NAME, record, 0, record.length);
			}
			runner.sendInput(RdpSessionRunner.INPUT_SCANCODE, flags & 3, new byte[] { data[4] });
			break;
		case INPUT_UNICODE:
			if ((flags & 1) == 0) {
				dataHandler.getRecorder().record(MonitorDataHandler.RECORD_UNICODE, new byte[] { data[4], data[5], 0, 0 }, 0, 4);
			}
			runner.sendInput(RdpSessionRunner.INPUT_UNICODE, flags & 1, new byte[] { data[4], data[5] });
			break;
		case INPUT_MOUSE:
			dataHandler.processMouseInput(DataUtil.getLittleEndian16(data, 4), DataUtil.getLittleEndian16(data, 6), flags, this);
			break;
		case INPUT_SYNC:
			runner.sendInput(RdpSessionRunner.INPUT_SYNC, flags & 0x1f, new byte[0]);
			break;
		default:
			break;
		}
	}

	/** A print job was merged into the PDF at path: the browser may fetch it. */
	public void onMergeFinished(String path, int count) {
		PrinterDevice.mergeEnded();
		try {
			showMessage(new Message(1, 0, root.relativize(Paths.get(path)).toString()));
		} catch (IOException e) {
			logger.fine(e.getMessage());
		}
	}

	public void onMergeError(String error) {
		PrinterDevice.mergeEnded();
		try {
			showMessage(new Message(2, Information.ERROR_GENERAL, error));
		} catch (IOException e) {
			logger.fine(e.getMessage());
		}
	}

	@Override
	public void exit() {
		synchronized (this) {
			if (exited) {
				return;
			}
			exited = true;
		}
		if (dataHandler != null) {
			dataHandler.getRecorder().stop();
		}
		if (files != null) {
			files.exit();
		}
		super.exit();
	}

	@Override
	protected String getLoggedinUserName() {
		return cfg == null ? null : cfg.username;
	}

	@Override
	public User getUser() {
		return usr;
	}

	@Override
	public RdpConfig getConfig() {
		return cfg;
	}

	@Override
	public String getRecordingFile() {
		return dataHandler == null ? null : dataHandler.getRecorder().getRecordingFile();
	}

	@Override
	public Runner getRunner() {
		return runner;
	}

	@Override
	public int getSessioinType() {
		return 1;
	}

	@Override
	public String toJson() {
		return "{\"id\":\"" + getSessionId() + "\",\"server\":\"" + JSON.escape(cfg == null ? "" : cfg.server) + "\",\"clientIp\":\""
				+ userIp + "\",\"clientAgent\":\"" + JSON.escape(userAgent) + "\",\"thumbnail\":\"" + JSON.escape(getThumbnail())
				+ "\",\"startTime\":\"" + new Date(startTime) + "\",\"numericId\":" + getNumericId() + ",\"user\":\""
				+ JSON.escape(getLoggedinUserName()) + "\",\"domain\":\"" + JSON.escape(cfg == null ? "" : cfg.domain)
				+ "\",\"hostId\":0,\"startTime2\":" + startTime + ",\"port\":" + (cfg == null ? 0 : cfg.port) + ","
				+ getExtraJson() + "}";
	}

	/**
	 * The server's clipboard text: a pending request filled by the Format Data Response when the
	 * server holds text, else a request that is not pending.
	 */
	@Override
	public CopyTextRequest getCopyToText(String data, int sessionId) {
		CopyTextRequest request = new CopyTextRequest();
		ClipboardChannel clipboard = dataHandler == null ? null : dataHandler.clipboard;
		if (clipboard != null && clipboard.textFormat != 0) {
			request.pending = true;
			dataHandler.copyRequest = request;
			try {
				clipboard.requestText();
			} catch (Exception e) {
				logger.fine(e.getMessage());
				request.pending = false;
			}
		}
		return request;
	}

	/** id, server, client IP, agent, start time, numeric id, user, domain, parent id, "RDP", symlink, thumbnail, port. */
	@Override
	public String toJsonTableRow() {
		String symlink = properties.get("symlink");
		return "[\"" + getSessionId() + "\",\"" + JSON.escape(cfg == null ? "" : cfg.server) + "\",\"" + userIp + "\",\""
				+ JSON.escape(userAgent) + "\",\"" + new Date(startTime) + "\"," + getNumericId() + ",\""
				+ JSON.escape(getLoggedinUserName()) + "\",\"" + JSON.escape(cfg == null ? "" : cfg.domain) + "\",\"\",\"RDP\",\""
				+ JSON.escape(symlink == null ? "" : symlink) + "\",\"" + JSON.escape(getThumbnail()) + "\"," + (cfg == null ? 0 : cfg.port) + "]";
	}

	@Override
	public String getProtocol() {
		return "RDP";
	}

	/** The recording (tag RDPV): width, height and colour depth of the desktop asked for. */
	@Override
	public void startRecording(String fileName, int colorDepth, long timeInMS) {
		if (dataHandler != null) {
			Map<String, String> prop = new HashMap<>();
			prop.put("name", fileName);
			prop.put("width", String.valueOf(cfg.width));
			prop.put("height", String.valueOf(cfg.height));
			prop.put("color", String.valueOf(cfg.colorDepth));
			prop.put("namesuffix", ".rdpv");
			prop.put("filetag", "RDPV");
			prop.put("server", cfg.server);
			prop.put("user", cfg.username);
			prop.put("session", getSessionId());
			dataHandler.getRecorder().start(prop);
		}
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}

	/** Downloads stream from the user's folder (getFileStream), so no path is given. */
	@Override
	public Path getFile(String fileId) {
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream output, String id) {
		Path p = folderFile(id);
		try {
			Files.copy(p, output);
			return true;
		} catch (IOException | RuntimeException e) {
			logger.warning("Download of " + id + " failed: " + e);
			return false;
		}
	}

	/**
	 * A file of the user's folder, with diskAction bit 2; a name leaving the folder is restricted,
	 * one that is no file has no length.
	 */
	@Override
	public StreamType getFileStreamType(String id) {
		Path p = folderFile(id);
		if (p == null || cfg == null || !cfg.isDownloadable()) {
			StreamType streamType = new StreamType(id, 0L);
			streamType.setRestricted(true);
			return streamType;
		}
		try {
			return new StreamType(id, Files.isRegularFile(p) ? Files.size(p) : -1);
		} catch (IOException e) {
			return new StreamType(id, -1);
		}
	}

	/** The file of the user's folder the name gives; null when the name leaves it. */
	private Path folderFile(String id) {
		if (root == null || id == null) {
			return null;
		}
		Path p = root.resolve(PathTool.toRelative(id)).normalize();
		return p.startsWith(root) && !p.equals(root) ? p : null;
	}
}
