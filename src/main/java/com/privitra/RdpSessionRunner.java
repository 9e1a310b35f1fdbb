package com.privitra;

import com.privitra.gateway.Existable;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.McsLayer;
import net.renvatec.rdp.RemoteGuardCallbackOperation;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The thread of one RDP session: connects (X.224 and the security negotiation through
 * RdpConnection, MCS, the security exchange, the Client Info PDU, licensing, the capability
 * exchange and the finalization), then hands the server's updates to the data handler as they
 * come and sends the browser's input as fast-path input PDUs.
 */
public class RdpSessionRunner extends Thread implements Runner, ForwardDvcChannel, DataListener {
	private static final Logger logger = Logger.getLogger(RdpSessionRunner.class.getName());
	private static final int PDU_DEMAND_ACTIVE = 1, PDU_CONFIRM_ACTIVE = 3, PDU_DEACTIVATE_ALL = 6, PDU_DATA = 7;
	private static final int DATA_UPDATE = 2, DATA_CONTROL = 20, DATA_POINTER = 27, DATA_SYNCHRONIZE = 31,
			DATA_SAVE_SESSION_INFO = 38, DATA_FONT_LIST = 39, DATA_SET_ERROR_INFO = 47;
	/** Fast-path input event codes. */
	public static final int INPUT_SCANCODE = 0, INPUT_MOUSE = 1, INPUT_SYNC = 3, INPUT_UNICODE = 4;

	/** The id of the saved session this runner serves, if any. */
	public String cacheId;
	/** The static channels the session joins. */
	public final List<AbstractChannel> channels = new ArrayList<AbstractChannel>();
	/** Where a smart card logon's messages to the browser go (the SCARDSTB channel), if anywhere. */
	public DataSender smartCard;
	private final RdpConfig config;
	private final MonitorDataHandler dataHandler;
	private volatile RdpConnection connection;
	private McsLayer mcs;
	private SecureLayer secure;
	private LicenceHandler licence;
	private volatile boolean exited, active, detached;
	private boolean licensing, errorShown;
	private int shareId;

	public RdpSessionRunner(RdpConfig config) {
		this.config = config;
		this.dataHandler = config.dataProcessor;
		setName("RDP-" + config.gatewaySessionId);
	}

	/** The security protocols asked for: 0 (standard), TLS, TLS or CredSSP, or CredSSP alone. */
	int requestedProtocols() {
		if (config.rdpSecurity) {
			return 0;
		}
		return config.useCredSSP == 3 ? 2 : config.useCredSSP > 0 ? 3 : 1;
	}

	@Override
	public void run() {
		try {
			try {
				connect();
				while (!exited && process(connection.receive())) {
				}
			} finally {
				active = false;
				closeConnection();
			}
		} catch (NtlmAuthException e) {
			logger.log(Level.INFO, "NLA refused " + e.user + " of " + e.domain + " at " + e.host, e);
			if (!exited) {
				dataHandler.requireCredential(config.server, config.domain, "Logon failure: unknown user name or bad password.");
			}
		} catch (ChannelException | RdpAuthException | CryptoException e) {
			fail(exited ? null : e.getMessage(), e);
		} catch (Exception e) {
			fail(exited ? null : "Connection to " + config.server + ":" + config.port + " failed: " + e.getMessage(), e);
		} finally {
			exit();
			for (AbstractChannel c : channels) {
				c.close();
			}
			List<SessionInformation> children = dataHandler.getChildren();
			if (children != null && !detached) {
				for (SessionInformation s : children) {
					((Existable) s).exit();
				}
			}
		}
	}

	private void fail(String message, Exception e) {
		logger.log(Level.INFO, "RDP session " + config.gatewaySessionId + " ended: " + message, e);
		if (message != null) {
			try {
				dataHandler.showMessge(e instanceof RdpAuthException ? Information.ERROR_AUTHENTICATION : Information.ERROR_GENERAL, message);
			} catch (IOException e1) {
				logger.log(Level.FINE, e1.getMessage(), e1);
			}
		}
	}

	/** From the TCP connection to the Client Info PDU; licensing and the rest follow in process. */
	private void connect() throws Exception {
		connection = new RdpConnection(config, smartCard);
		connection.dataHandler = this;
		connection.running = true;
		mcs = new McsLayer(connection, channels);
		secure = new SecureLayer(mcs);
		mcs.secure = secure;
		licence = new LicenceHandler(secure, config);
		connection.transport.connect(new ServerAddress[] { new ServerAddress(config.server, config.port) },
				config.localBindAddr, null);
		connection.sendConnectionRequest(config.username, requestedProtocols(), false);
		int failure = connection.receiveConnectionConfirm();
		if (failure != 0) {
			throw new ChannelException(RdpConnection.getProtocolFailureReason(failure));
		}
		mcs.connect(config);
		mcs.attach();
		if (secure.isEncrypting()) {
			secure.sendSecurityExchange();
		}
		sendClientInfo();
		licensing = true;
	}

	private static byte[] unicode(String s) {
		return ((s == null ? "" : s) + "\0").getBytes(StandardCharsets.UTF_16LE);
	}

	/** The Client Info PDU: the credentials for the automatic logon and the extended info. */
	private void sendClientInfo() throws IOException, CryptoException {
		byte[] domain = unicode(config.domain), user = unicode(config.username), password = unicode(config.password);
		byte[] empty = unicode(""), address = unicode(connection.transport.socket.getLocalAddress().getHostAddress());
		int flags = 0x1 | 0x2 | 0x10 | 0x20 | 0x40 | 0x100 | 0x10000; // mouse, no Ctrl+Alt+Del, unicode, maximize, logon notify, Windows key, logon errors
		if (config.password != null && !config.password.isEmpty()) {
			flags |= 0x8; // autologon
		}
		DataView v = secure.init(SecureLayer.SEC_INFO_PKT, 18 + domain.length + user.length + password.length + 4
				+ 4 + address.length + 2 + empty.length + 172 + 10);
		v.setLittleEndian32(0); // code page
		v.setLittleEndian32(flags);
		for (byte[] b : new byte[][] { domain, user, password, empty, empty }) {
			v.setLittleEndian16(b.length - 2);
		}
		for (byte[] b : new byte[][] { domain, user, password, empty, empty }) {
			v.setBytes(b);
		}
		v.setLittleEndian16(2); // AF_INET
		v.setLittleEndian16(address.length);
		v.setBytes(address);
		v.setLittleEndian16(empty.length);
		v.setBytes(empty);
		v.skipPosition(172); // time zone
		v.setLittleEndian32(0); // session id
		v.setLittleEndian32(config.performanceFlags);
		v.setLittleEndian16(0); // no auto-reconnect cookie
		v.markEnd();
		secure.send(v, SecureLayer.SEC_INFO_PKT);
	}

	/**
	 * One X.224 data body: licensing, the share control PDUs of the I/O channel, or static channel
	 * data. Answers false when the server ends the connection.
	 */
	boolean process(DataView in) throws Exception {
		int channelId = mcs.receive(in);
		if (channelId < 0) {
			logger.info("The server ended the RDP connection of " + config.gatewaySessionId);
			if (!errorShown) {
				dataHandler.showMessge(Information.ERROR_GENERAL, "The server ended the connection.");
			}
			return false;
		}
		int flags = 0;
		if (secure.isEncrypting() || (licensing && channelId == mcs.ioChannelId)) {
			flags = secure.receive(in);
		}
		if (channelId != mcs.ioChannelId) {
			mcs.receiveChannelData(channelId, in);
			return true;
		}
		if ((flags & SecureLayer.SEC_LICENSE_PKT) != 0) {
			if (licence.processLicence(in, secure.isEncrypting() && (flags & SecureLayer.SEC_LICENSE_ENCRYPT_CS) != 0)) {
				licensing = false;
			}
			return true;
		}
		int all = in.getEnd();
		while (in.getPosition() + 6 <= all) {
			int start = in.getPosition();
			int length = in.getLittleEndian16();
			if (length == 0x8000) { // flow control PDU
				in.setPosition(start + 8);
				continue;
			}
			int type = in.getLittleEndian16() & 0xf;
			in.skipPosition(2);
			int end = Math.min(all, start + Math.max(length, 6));
			in.markEnd(end);
			if (type == PDU_DEMAND_ACTIVE) {
				demandActive(in);
			} else if (type == PDU_DATA) {
				data(in);
			} else if (type == PDU_DEACTIVATE_ALL) {
				active = false;
			}
			in.markEnd(all);
			in.setPosition(end);
		}
		return true;
	}

	/** The server's capabilities go to the data handler; the client answers and finalizes. */
	private void demandActive(DataView in) throws IOException, CryptoException {
		licensing = false;
		shareId = (int) in.getLittleEndian32();
		int sourceLength = in.getLittleEndian16();
		in.skipPosition(2 + sourceLength);
		int count = in.getLittleEndian16();
		in.skipPosition(2);
		for (int i = 0; i < count && in.getPosition() + 4 <= in.getEnd(); i++) {
			int start = in.getPosition();
			int type = in.getLittleEndian16();
			int length = in.getLittleEndian16();
			if (length < 4 || start + length > in.getEnd()) {
				break;
			}
			if (type == 2) { // bitmap: the desktop the server gives
				config.colorDepth = in.getLittleEndian16();
				in.skipPosition(6);
				config.width = in.getLittleEndian16();
				config.height = in.getLittleEndian16();
			} else if (type == 20 && length >= 12) { // virtual channel: chunk size
				in.skipPosition(4);
				mcs.chunkSize = (int) in.getLittleEndian32();
			}
			dataHandler.onCapabilityChange(type, new CapabilityInfo(type, Arrays.copyOfRange(in.getData(), start, start + length)), length);
			in.setPosition(start + length);
		}
		sendConfirmActive();
		sendData(DATA_SYNCHRONIZE, 1, 0x03ea);
		sendData(DATA_CONTROL, 4, 0, 0, 0); // cooperate
		sendData(DATA_CONTROL, 1, 0, 0, 0); // request control
		sendData(DATA_FONT_LIST, 0, 0, 3, 0x32);
		active = true;
		dataHandler.isReadyToSend(1);
	}

	/** A share data PDU: updates go to the data handler; errors and the logon notice are read. */
	private void data(DataView in) throws IOException {
		in.skipPosition(8); // share id, padding, stream id, uncompressed length
		int start = in.getPosition();
		int type = in.getByte();
		in.skipPosition(3); // compression type and length
		switch (type) {
		case DATA_UPDATE:
		case DATA_POINTER:
			in.setPosition(start);
			dataHandler.processSlowPath(in);
			break;
		case DATA_SET_ERROR_INFO:
			int error = (int) in.getLittleEndian32();
			if (error != 0) {
				logger.info("Error info 0x" + Integer.toHexString(error) + " from " + config.server);
				dataHandler.showMessge(Information.ERROR_GENERAL, getErrorInfoText(error));
				errorShown = true;
			}
			break;
		case DATA_SAVE_SESSION_INFO:
			int infoType = (int) in.getLittleEndian32();
			if (infoType == 3) { // logon extended info
				in.skipPosition(2);
				int fields = (int) in.getLittleEndian32();
				if ((fields & 1) != 0) { // the auto-reconnect cookie first
					in.skipPosition((int) in.getLittleEndian32());
				}
				if ((fields & 2) != 0) { // logon errors
					in.skipPosition(4);
					int notification = (int) in.getLittleEndian32();
					int reason = (int) in.getLittleEndian32();
					logger.info("Logon error " + notification + "/" + reason + " from " + config.server);
					if (reason <= 2 && notification != -2) {
						dataHandler.showMessge(Information.ERROR_AUTHENTICATION, getLogonErrorText(reason));
					}
				}
			} else {
				dataHandler.isReadyToSend(2);
			}
			break;
		default:
			break;
		}
	}

	/** The text of a Set Error Info code. */
	static String getErrorInfoText(int error) {
		switch (error) {
		case 0x1:
			return "The session was disconnected by an administrative tool on the server.";
		case 0x2:
			return "The session was logged off by an administrative tool on the server.";
		case 0x3:
			return "The session was idle for too long.";
		case 0x4:
			return "The logon took too long.";
		case 0x5:
			return "Another connection took over the session.";
		case 0x7:
			return "The server refused the connection.";
		case 0x9:
			return "The user may not log on to the server.";
		case 0xb:
			return "The session was disconnected by the user.";
		case 0xc:
			return "The user logged off.";
		default:
			return "The server ended the session (error info 0x" + Integer.toHexString(error) + ").";
		}
	}

	/** The text of a logon error (Save Session Info, logon errors). */
	static String getLogonErrorText(int reason) {
		switch (reason) {
		case 0:
			return "Logon failure: unknown user name or bad password.";
		case 1:
			return "The user's password must be changed.";
		default:
			return "Logon failure.";
		}
	}

	/** A share data PDU of little-endian 16-bit values (a 32-bit value is written as two). */
	private void sendData(int type, int... values) throws IOException, CryptoException {
		DataView v = secure.init(0, 18 + 2 * values.length);
		v.setLittleEndian16(18 + 2 * values.length);
		v.setLittleEndian16(0x10 | PDU_DATA);
		v.setLittleEndian16(mcs.userId);
		v.setLittleEndian32(shareId);
		v.setByte(0);
		v.setByte(1); // low priority stream
		v.setLittleEndian16(4 + 2 * values.length);
		v.setByte(type);
		v.setByte(0);
		v.setLittleEndian16(0);
		for (int value : values) {
			v.setLittleEndian16(value);
		}
		v.markEnd();
		secure.send(v, 0);
	}

	/** The client's capability sets: a desktop of bitmap updates, fast-path input, no orders. */
	static byte[] capabilities(RdpConfig config) {
		DataView c = new DataView(512);
		c.setLittleEndian16(1); // general
		c.setLittleEndian16(24);
		c.setBytes(new byte[] { 1, 0, 3, 0, 0, 2, 0, 0, 0, 0 }); // Windows NT, version 2.0
		c.setLittleEndian16(0x0405); // fast-path output, long credentials, no bitmap compression header
		c.setBytes(new byte[] { 0, 0, 0, 0, 0, 0, 1, 1 });
		c.setLittleEndian16(2); // bitmap
		c.setLittleEndian16(28);
		c.setLittleEndian16(config.colorDepth);
		c.setBytes(new byte[] { 1, 0, 1, 0, 1, 0 });
		c.setLittleEndian16(config.width);
		c.setLittleEndian16(config.height);
		c.setBytes(new byte[] { 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0 }); // resize, compression, multiple rectangles
		c.setLittleEndian16(3); // order: none supported
		c.setLittleEndian16(88);
		c.skipPosition(20);
		c.setBytes(new byte[] { 1, 0, 20, 0, 0, 0, 1, 0, 0, 0, 0x2a, 0 });
		c.skipPosition(32 + 8);
		c.setLittleEndian32(0x38400);
		c.skipPosition(8);
		c.setLittleEndian16(8); // pointer
		c.setLittleEndian16(10);
		c.setBytes(new byte[] { 1, 0, 20, 0, 20, 0 });
		c.setLittleEndian16(13); // input
		c.setLittleEndian16(88);
		c.setLittleEndian16(0x0035); // scancodes, extended mouse, fast-path, unicode
		c.skipPosition(2);
		c.setLittleEndian32(config.keyboardLayout);
		c.setLittleEndian32(4);
		c.setLittleEndian32(0);
		c.setLittleEndian32(12);
		c.skipPosition(64);
		c.setLittleEndian16(20); // virtual channel
		c.setLittleEndian16(12);
		c.setLittleEndian32(0);
		c.setLittleEndian32(1600);
		c.markEnd();
		return c.copyToByteArray();
	}

	private void sendConfirmActive() throws IOException, CryptoException {
		byte[] caps = capabilities(config);
		byte[] source = "MSTSC\0".getBytes(StandardCharsets.US_ASCII);
		int length = 6 + 4 + 2 + 2 + 2 + source.length + 4 + caps.length;
		DataView v = secure.init(0, length);
		v.setLittleEndian16(length);
		v.setLittleEndian16(0x10 | PDU_CONFIRM_ACTIVE);
		v.setLittleEndian16(mcs.userId);
		v.setLittleEndian32(shareId);
		v.setLittleEndian16(0x03ea); // originator: the server
		v.setLittleEndian16(source.length);
		v.setLittleEndian16(caps.length + 4);
		v.setBytes(source);
		v.setLittleEndian16(6); // number of capability sets
		v.setLittleEndian16(0);
		v.setBytes(caps);
		v.markEnd();
		secure.send(v, 0);
	}

	/**
	 * A fast-path output PDU (its header byte as version): each update goes to the data handler
	 * with its update header and size.
	 */
	@Override
	public void processFastPath(DataView data, int version) throws IOException, ChannelException, CryptoException {
		if ((version & 0x80) != 0) { // encrypted
			secure.unseal(data);
		}
		while (data.getPosition() + 3 <= data.getEnd()) {
			int header = data.getByte();
			if ((header & 0x80) != 0) { // compression flags follow
				data.getByte();
			}
			int size = data.getLittleEndian16();
			int start = data.getPosition();
			if (start + size > data.getEnd()) {
				throw new ChannelException("invalid fast-path update size " + size);
			}
			dataHandler.processFastPath(data, header, size);
			data.setPosition(start + size);
		}
	}

	@Override
	public void dataReceivedInForwardDVC(DataView data) throws ForwardDvcException {
		connection.dataReceivedInForwardDVC(data);
	}

	/** A Remote Credential Guard operation on the connection's logon; null before the connection. */
	@Override
	public byte[] dataReceivedInDynamicChannelManager(byte[] data, RemoteGuardCallbackOperation operation, EncryptionKey key,
			KeyUsage usage, ChecksumType checksumType) throws ForwardDvcException {
		RdpConnection c = connection;
		return c == null ? null : c.dataReceivedInDynamicChannelManager(data, operation, key, usage, checksumType);
	}

	/**
	 * Sends one fast-path input event (its code, flags and data). Dropped while the session is not
	 * active.
	 */
	public void sendInput(int code, int flags, byte[] event) throws IOException, CryptoException {
		RdpConnection c = connection;
		if (active && c != null) {
			synchronized (secure) { // the RC4 stream runs in the order of sending
				c.transport.sendView(fastPathInput(code, flags, event, secure));
			}
		}
	}

	/** A fast-path input PDU of one event, sealed when the security layer encrypts. */
	static DataView fastPathInput(int code, int flags, byte[] event, SecureLayer secure) throws CryptoException {
		byte[] body = new byte[1 + event.length];
		body[0] = (byte) (code << 5 | flags);
		System.arraycopy(event, 0, body, 1, event.length);
		boolean sealed = secure.isEncrypting();
		int length = 1 + (sealed ? 8 : 0) + body.length;
		length += length + 1 > 0x7f ? 2 : 1;
		DataView v = new DataView(length);
		v.setByte(1 << 2 | (sealed ? 0x80 : 0)); // one event
		if (length > 0x7f) {
			v.setBigEndian16(0x8000 | length);
		} else {
			v.setByte(length);
		}
		if (sealed) {
			v.setBytes(secure.seal(body, 0, body.length));
		}
		v.setBytes(body);
		v.markEnd();
		return v;
	}

	/** Ends the connection and leaves the browsers' session open, for a new runner (a resize). */
	public void detach() {
		detached = true;
		exit();
	}

	private synchronized void closeConnection() {
		RdpConnection c = connection;
		if (c != null) {
			c.running = false;
			c.transport.close();
		}
	}

	/** Ends the connection. */
	@Override
	public void exit() {
		exited = true;
		closeConnection();
	}
}
