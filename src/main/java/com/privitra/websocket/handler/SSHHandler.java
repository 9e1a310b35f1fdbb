/*
 * Runs one SSH terminal session over a websocket: processHandShake checks that SSH is enabled and
 * licensed, builds an SSHConfig from the handshake properties, then authenticates the user or
 * resolves a symlink, applies server-list and license overrides, and sends feature bits to the
 * client. If no username is known yet it sends a "login as" prompt, and the later username reply
 * starts the runner. Client traffic then arrives through onText (two hex digits of command, then a
 * payload) and onBinaryReceived (first byte is the command). Both forward keystrokes, answers,
 * resizes and control requests to the SSHRunner, which startRunner creates together with the
 * SSHDataProcessor that recording and file access depend on.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SshOption;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.CopyTextRequest;
import com.privitra.http.handler.StreamType;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHDataProcessor;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.ssh.SSHRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHHandler extends AbstractSessionHandler {
	
	private static final Logger logger = Logger.getLogger(SSHHandler.class.getName());
	
	private SSHRunner runner;
	/**
	 * Guards exit so the superclass teardown runs once, even when several paths (user-agent
	 * mismatch, client disconnect, denied control) each call exit.
	 */
	private boolean exited = false;
	protected SSHDataProcessor dataProcess;
	protected SSHConfig cfg;
	
	/**
	 * Starts from the license's feature word, always ORs in the default bits, and then sets or
	 * clears single bits from the session config and gateway config before sending the result to
	 * the client. It also clears cfg.sessionRecord and cfg.shadowing when their bits are absent,
	 * so it must run after SSHParameter.toConfig has filled cfg.
	 */
	protected void overrideConfigByLicense(final License license) throws IOException{
    	int c = license.arg2;
    	//default feature bits are always added
    	if(c == 0) {
    		c = 0xECBD53;
    	}else {
    		c |= 0xECBD53;
    	}
    	
    	if((c & 0x40) == 0) {
    		cfg.sessionRecord = 0;
    	}
    	
    	if((c & 0x100) == 0) {
    		cfg.shadowing = false;
    	}
    	
    	//turn off session record if it is not used or the warning is not enabled
    	Config gcfg = Config.getInstance();
    	// XOR is used only after testing that the bit is set, so it always clears 0x40 here:
    	// recording that is off, or has no warning configured, leaves the bit unset.
    	if((c & 0x40) != 0) {
    		if((cfg.sessionRecord == 0) || !gcfg.getRecWarning()) {
    			c ^= 0x40;
    		}
    	}
    	
		// Bit 0x400 is kept only when a positive saved-session timeout is configured; otherwise it
		// is cleared if present.
		if(Config.getInstance().getSavedSessionTimeout() > 0) {
		}else {
			if((c & 0x400) != 0) {
				c ^= 0x400;
			}
		}
		
    	// A missing 0x1000 bit aborts the handshake after the client has been shown the message.
    	if((c & 0x1000) == 0) {
    		this.showMessage("License doesn't support SSH");
    		throw new RuntimeException("License doesn't support SSH");
    	}
    	
    	// Without bit 0x40000 SFTP is turned off and bit 0x10 is toggled. With it, diskAction bits
    	// 8, 4 and 2 drive bits 0x100000, 0x80 and 0x20000. For example, diskAction = 4 leaves
    	// 0x20000 set and clears 0x80.
    	if((c & 0x40000) == 0) {
    		c = c ^ 0x10;
    		cfg.enableSFTP = false;
    	}else {
    		int diskAction = cfg.diskAction;
    		
    		if(!gcfg.isFileViewable() || ((diskAction & 8) != 0)) {
    			c |= 0x100000;
    		}
    		
    		if((diskAction & 4) == 0) {
    			c |= 0x80;
    		}else if((c & 0x80) != 0){
    			c ^= 0x80;
    		}
    		
    		if((diskAction & 2) == 0) {
    			c |= 0x20000;
    		}else if((c & 0x20000) != 0){
    			c ^= 0x20000;
    		}
    	}
    	
    	this.sendFeatuerInfo(c);
    	
	}
    
    /**
     * Encodes the feature word as 4 little-endian bytes, Base64, after a "3B" prefix. For opt =
     * 0x1000 the bytes are 00 10 00 00.
     */
    private final void sendFeatuerInfo(final int opt) throws IOException {
    	final byte[] d = new byte[4];
    	DataUtil.setLittleEndian32(d, 0, opt);
    	this.out.send("3B" + Base64.encode(d, 0, d.length));
    }
	
	@Override
	public void processHandShake(String method, Map<String, String> properties) throws Exception{
		final Config config = Config.getInstance();
		
		if(!config.isSSH()) {
			logger.warning("SSH is disabled");
			throw new ClientException("SSH is disabled by default, please set ssh = true in gateway.conf to enable it.");
		}
		
		final License license = this.checkLicense();
		
		if(license == null) {
			return;
		}
		
		// The client's sessionRecord request is dropped unless the gateway config allows that
		// parameter.
		if(properties.get("sessionRecord") != null && !config.hasSessionRecordParam()) {
			properties.remove("sessionRecord");
		}
		
		//add into properties
		properties.put("_PARAM_SESSION_ID", this.getSessionId());
		properties.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));
		final ManagerInterface mif = config.getPluginManager(); 
		if(mif != null) {
			HandshakeInterface handshake = mif.getHandshakePlugin();
			if(handshake != null) {
				// The handshake plugin may replace the whole property map, so every later lookup
				// reads the plugin's result.
				properties = handshake.onHandshake(properties);
			}
		}
		
		this.userIp = properties.get("__ip");
		
		this.cfg = new SSHConfig();
		this.cfg.localBindAddr = this.header.getLocalBindAddr();
		SSHParameter.toConfig(properties, this.cfg, config);
		
		this.initProxyForGateway(this.cfg, config);
		
		
		// Without a symlink the user must authenticate with an SV token, taken from the properties
		// or else from the cookie. A ClientException here shows the login notice and ends the
		// session instead of propagating.
		String symlink = properties.get("symlink");
		if(symlink == null) {
			if(config.isSymlinkOnly() ) {
				throw new ClientException("Symlink connection only");
			}else {
				try {
					String sv_token = properties.get("__SV_TOKEN_S");
					if(sv_token == null) {
						sv_token = this.header.getCookie("__SV_TOKEN_S");
					}
					this.usr = this.authentication(sv_token,
						properties.get("server"), this.userIp, this.getSessionId());
				}catch(ClientException e) {
					this.showMessage(new Message(2, Information.INFO_LOGIN, null));
					logger.warning("User need to log in first @" + this.getSessionId() + " " + this.cfg.username);
					this.exit();
					return;
				}
			}
		}
		
		if(symlink != null) {
			//look up symlink
			SymLink link = UserDataManager.getSymLinkList().getSymLink(symlink);
			int errorCode = 0;
			if(link == null || !link.isValid()) {
				errorCode = Information.ERROR_INVALID_SYMLINK;
			}else{
				// A symlink with a password requires an exactly matching "pwd" property. Without a
				// password any caller with the link name passes.
				if((link.getPassword() != null) && !link.getPassword().equals(properties.get("pwd"))) {
					errorCode = Information.ERROR_WRONG_SYMLINK_PWD;
				}
			}
			
			if(errorCode > 0) {
				this.showMessage(new Message(2, errorCode, null));
				
				throw new Exception("code:" + errorCode);
			}else {
				// The symlink's resource id becomes the server key, which overrideConfig then
				// looks up in the server list.
				this.cfg.server = link.getResourceId();
			}
			
		}
		
		// Credentials are copied from the logged-in user only when both the user and the gateway
		// config allow it. This is applied after overrideConfig, so it wins over any server-list
		// SSH options.
		boolean transferCredential = this.usr != null && this.usr.isTransferCredential();
		if(transferCredential) {
			transferCredential = config.isSshTransferCredential();
		}
		
		this.connectTo = this.overrideConfig(this.cfg);
		
		if(transferCredential) {
			this.cfg.username = this.usr.name;
			this.cfg.pwd = this.usr.getPassword();
		}
		
		// A non-empty user keyfile replaces whatever keyfile the parameters or server list set.
		if(this.usr != null) {
			if(this.usr.keyfile != null && this.usr.keyfile.length() > 0) {
				this.cfg.keyfile = this.usr.keyfile;
				this.cfg.keyfilePwd = this.usr.keyfilePwd;
			}
		}
		/*
		 * Add some settings governed by the license
		 */
		this.overrideConfigByLicense(license);
		
		this.sendSessionInfo(false);
		
		// The handshake fails only when the client did not mark the session binary (per isTrue)
		// and the output cannot carry binary frames.
		boolean detectBinary = !isTrue(properties.get("binary"));
		
		if(detectBinary && out.supportBinary()) {
			detectBinary = false;
		}
		
		if(detectBinary) {
			throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
		}
		
		//ask for the user name if none is configured
		if((this.cfg.username != null) && (this.cfg.username.length() > 0) ) {
			this.startRunner();
		}else {
			this.out.send("5Blogin as: ");
		}
	}
	
	/**
	 * Creates the data processor before the runner, because the runner writes through it and
	 * startRecording needs it to exist.
	 */
	protected void startRunner() {
		this.dataProcess = new SSHDataProcessor(this);
		logger.info("Connecting to SSH server, server:" + this.cfg.server 
				+ " port:" + this.cfg.port
				+ " user:" + this.cfg.username
				+ " keyfile:" + (this.cfg.keyfile != null)
				+ " sourceIp:" + this.header.getSourceIp()
				+ " realIp:" + this.header.getRealIP()
				);
		this.runner = new SSHRunner(this.dataProcess, this.cfg);
		this.runner.setSessionId(this.getSessionId());
		this.runner.setTag(properties.get("__tag"));
		if(this.cfg.sessionRecord > 0) {
			this.startRecording();
		}
		this.runner.start();
	}
	
	
	/**
	 * Returns null, leaving the config untouched, when there is no server list or the server id is
	 * not listed. A blocked server shows an error, closes the output and throws, which aborts the
	 * handshake.
	 */
	private Connection overrideConfig(final SSHConfig config) throws Exception{
		//override by server list
		final ServerListInterface sl = UserDataManager.getServerList();
		if(sl==null) {
			return null;
		}
		
		if(!sl.isAllowed(config.server)) {
			logger.warning("Access to " + config.server + " is blocked. @" + this.getSessionId());
			this.showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
			this.out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		
		final Connection conn = sl.getConnectionById(config.server);
		if(conn==null) {
			return null;
		}
		
		this.updateConnection(conn, config);
		
		// The listed connection's host replaces the id the client sent; its SSH options are then
		// applied onto the same config.
		if(conn.server != null) {
			config.server = conn.server;
		}
		
		final SshOption opt = conn.ssh;
		if(opt != null) {
			opt.assignConfig(config);
		}
		
		return conn;
	}
	
	
	@Override
	public void onText(String data) throws Exception {
		this.processClientTextInput(
				this.runner,
				data);

		// Counts characters of the text frame, not encoded bytes.
		this.addReceivedBytes(data.length());
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception{
		// The first byte selects the action: 146 is a control message parsed from offset 1, 58 is
		// file data passed whole to the runner, and 147 is raw data forwarded without its first
		// byte. Raw data is dropped for read-only viewers.
		switch(data[0]&0xff) {
		case 146:	// control
			this.processClientControl(data, 1);
			break;
		case 58:	// file
			((SSHRunner)this.getRunner()).addFile(data);
			break;
		case 147: //send raw data
			if(!readOnly) {
				((SSHRunner)this.getRunner()).sendResponse(data, 1, data.length - 1);
			}
			break;
		default:
			break;
		}
		
		this.addReceivedBytes(data.length);
	}
	
	
	protected void processClientTextInput(final SSHRunner runner, final String data) throws IOException, AccessException{
		// The first two characters are a hex command code. For example "8E1..." gives 142, and the
		// rest of the string is the payload.
		int cmd = NumberUtil.parseHexInt(data.substring(0, 2));
		
		if(this.readOnly) {
			/*
			 * When session is shared in readonly mode, client is only
			 * allowed to send control commands
			 */
			if(cmd != 142) {
				return;
			}
		}
		
		final String value = data.substring(2);
		
		if(logger.isLoggable(Level.FINER)) {
			logger.finer(data);
		}
		
		
		switch(cmd) {
		case 91://user name input
			this.cfg.username = value.trim();
			this.startRunner();
			break;
		case 93://answer
			((SSHRunner)this.getRunner()).addAnswer(value.trim());
			break;
		// The first user agent reported is remembered, and any later different value ends the
		// session.
		case 135://user agent
			if(this.userAgent == null) {
				this.userAgent = value;
				logger.info("Session agent:" + this.getSessionId() + " user agent:" + value);
			}else {
				if(!this.userAgent.equals(value)) {
					logger.severe("Session terminated:" + this.getSessionId() 
						+ ", unmatched user agents, expected:" + this.userAgent + " actual:" 
							+ value + ", client connection is terminated" );
					this.exit();
					return;
				}
			}
			
			return;
		case 237://resize
			if((value != null)) {
				// A resize applies only with exactly four tab-separated fields and only once a
				// runner exists.
				String sizeInfo[] = value.trim().split("\t");
				if((sizeInfo != null) && (sizeInfo.length == 4)){
					if(runner != null) {
						runner.sendReSize(sizeInfo, this);
					}
				}
			}
			return;
		case 141://session info
			this.processSessionInfo(value);
			return;
		case 142: // Send command for control
			if(runner != null) {
				processCommand(value);
			}
			break;
		// A client disconnect notifies first and then exits.
		case 133://client disconnected
			this.onClientDisconnected();
			this.exit();
			return;
		}
		
	}
	
	@Override
	protected String getLoggedinUserName() {
		if(this.cfg == null) {
			return null;
		}
		return this.cfg.username;		
	}
	
	private void processSessionInfo(String data) {
		this.onLoggedin();
		return;
	}
	
	private void processCommand(String data) throws IOException, AccessException {
		
		// The first character picks the control action, and for codes 1, 3 and 4 the remainder is
		// parsed as a number.
		int command = data.charAt(0);
		switch(command) {
		case '1':	// set join mode
			this.setJoinMode(NumberUtil.parseInt(data.substring(1)));
			break;
		case '2':	// get controll
			this.requestControl();
			break;
		case '3':	// discard control
			this.refuseControl(NumberUtil.parseInt(data.substring(1)));
			break;
		case '4':	// give lock
			if(this.runner != null) {
				// Handing control to another session is allowed only for the session that holds
				// control; anyone else is disconnected.
				if(this.hasControl()) {
					this.runner.giveControl(NumberUtil.parseInt(data.substring(1)), true);
				}else {
					logger.severe("giveConotrl is denied. Session " + this.getNumericId() + " doesn't have control");
					this.exit();
				}
			}
			break;
		case 'A':
			this.processAllowJoin(data.substring(1));
			break;
		case '6':
			this.processNotify(data.substring(1));
			return;
		case '7':
			this.processThumbnail(data.substring(1));
			return;
		}
		
	}
	
	@Override
	public void exit() {
		if(this.exited) {
			return;
		}
		this.exited = true;
		super.exit();
	}
	
	@Override
	public User getUser() {
		return null;
	}
	
	@Override
	public SSHConfig getConfig() {
		return this.cfg;
	}

	@Override
	public String getRecordingFile() {
		if(this.dataProcess == null) {
			logger.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		return this.dataProcess.getRecordingFile();
	}

	@Override
	public Runner getRunner() {
		return this.runner;
	}

	@Override
	public int getSessioinType() {
		return 2;
	}

	/**
	 * Builds the JSON by hand with a fixed field order; only clientAgent, thumbnail and user pass
	 * through JSON.escape. startTime is the Date text and startTime2 the raw milliseconds.
	 */
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		sb.append("\"id\":\"");sb.append(this.getSessionId());
		
		String server = "";
		if(this.cfg != null && this.cfg.server != null) {
			server = this.cfg.server;
		}
		sb.append("\",\"server\":\"");sb.append(server);
		
		
		sb.append("\",\"clientIp\":\"");sb.append(this.userIp);
		
		
		sb.append("\",\"clientAgent\":\"");sb.append(JSON.escape(this.userAgent));
		
		sb.append("\",\"thumbnail\":\"");sb.append(JSON.escape(this.getThumbnail()));
		
		
		sb.append("\",\"startTime\":\"");sb.append(new Date(this.startTime).toString());
		
		sb.append("\",\"numericId\":");sb.append(this.getNumericId());
		

		final String user = this.cfg == null ? null : this.cfg.username;
		final String domain = "";
		sb.append(",\"user\":\"");sb.append(JSON.escape(user));
		sb.append("\",\"domain\":\"");sb.append(domain);
		sb.append("\",\"hostId\":");sb.append(0);
		sb.append(",\"startTime2\":");sb.append(this.startTime);
		sb.append(",\"port\":");sb.append(this.cfg == null ? 0 : cfg.port);
		
		String extJson;
		if((extJson = this.getExtraJson()) != null && extJson.length() > 0) {
			sb.append(',');sb.append(extJson);
		}
		sb.append("}");
		
		return sb.toString();
	}

	@Override
	public CopyTextRequest getCopyToText(String data, int sessionId) {
		return null;
	}
	
	/**
	 * Emits one positional array row in this order: session id, server, client IP, agent, start
	 * time, numeric id, user, domain, parent id, "SSH", symlink, thumbnail, port, time remaining.
	 */
	@Override
	public String toJsonTableRow() {
		StringBuilder sb = new StringBuilder();
		
		final String unknown = "";
		sb.append("[\"");sb.append(this.getSessionId());
		
		String server = null;
		if(this.cfg != null && this.cfg.server != null) {
			server = this.cfg.server;
		}
		
		if(server == null) {
			server = unknown;
		}
		
		sb.append("\",\"");sb.append(server);
		
		sb.append("\",\"");sb.append(this.userIp);
		
		sb.append("\",\"");sb.append(JSON.escape(this.userAgent));
		
		sb.append("\",\"");sb.append(new Date(this.startTime).toString());

		sb.append("\",");sb.append(this.getNumericId());

		final String user = this.cfg == null ? null : this.cfg.username;
		sb.append(",\"");sb.append(JSON.escape(user));

		
		final String domain = "";
		sb.append("\",\"");sb.append(domain);
		
		String parentId = "";
		{
			SessionInformation parent = this.getParent();
			if(parent != null) {
				parentId = parent.getSessionId();
			}else {
				parentId = "";
			}
		}
		
		sb.append("\",\"");sb.append(parentId);
		
		sb.append("\",\"");sb.append("SSH");
		
		String symlink = this.properties.get("symlink");
		if(symlink == null) {
			symlink = "";
		}
		
		sb.append("\",\"");sb.append(symlink);
		
		sb.append("\",\"");sb.append(JSON.escape(this.getThumbnail()));
		
		
		sb.append("\",");sb.append(this.cfg == null ? 0 : this.cfg.port);
		
		
		sb.append(",\"");
		String validFor = "";
		SymLink sl;
		// The remaining time is the symlink's valid-to minus now, formatted as hours and minutes.
		if(symlink != null && (sl = UserDataManager.getSymLinkList().getSymLink(symlink)) != null) {
			validFor = DateUtil.formatHourMinute(sl.getValidTo().getTime() - System.currentTimeMillis());
			
		}
		sb.append(validFor);
		sb.append("\"");
		
		sb.append("]");
		
		return sb.toString();
	}

	@Override
	public String getProtocol() {
		return "SSH";
	}

	@Override
	public void startRecording(String fileName, int colorDepth, long timeInMS) {
		// Does nothing before startRunner has created the data processor.
		if(this.dataProcess != null) {
			Map<String, String> prop = new HashMap<>();
			
			prop.put("name", fileName);
			prop.put("width", String.valueOf(this.cfg.width));
			prop.put("height", String.valueOf(this.cfg.height));
			prop.put("color", String.valueOf(this.cfg.fontSize));

			prop.put("namesuffix", ".sshv");
			prop.put("filetag", "SSHV");

			prop.put("server", this.cfg.server);
			prop.put("user", this.cfg.username);
			prop.put("session", this.getSessionId());
			
			this.dataProcess.startSessionRecording(prop, colorDepth);
		}
		
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}

	@Override
	public Path getFile(final String fileId) {
		return null;
	}

	@Override
	public boolean getFileStream(final OutputStream output, final String id) {
		// Requires a started runner and reports success whatever the runner does with the stream.
		this.runner.getSFTPFileStream(output, id);
		return true;
	}

	@Override
	public StreamType getFileStreamType(final String id) {
		// A real file size is reported only when SFTP is on and diskAction bit 2 is set. Otherwise
		// a restricted stream type of size 0 is returned.
		if((this.cfg != null) && 
				this.cfg.enableSFTP
				&& ((this.cfg.diskAction & 2) != 0)) {
			return new StreamType(id, this.runner.getSFTPFileSize(id));
		}else {
			StreamType streamType = new StreamType(id, 0L);
			streamType.setRestricted(true);
			return streamType;
		}
	}
	
}
