/*
 * Manages one SMB2 session-capable link to a server over a direct TCP transport. Call connect
 * first: it opens the socket and sends a negotiate request. A successful reply fixes the dialect,
 * whether the server needs signing, and the transact, read and write size limits. authenticate
 * then runs NTLM session setup rounds on the negotiated dialect and stores each resulting session
 * by its id. Every outgoing request is stamped with the shared message-id counter before send
 * writes it and advances the counter. close shuts all sessions and then the socket.
 */
package com.privitra.smb2.client;

import com.privitra.EndianBuffer;
import com.privitra.SMB2Header;
import com.privitra.SMB2NegotiateRequest;
import com.privitra.SMB2NegotiateResponse;
import com.privitra.SMB2Packet;
import com.privitra.SMB2SessionSetupRequest;
import com.privitra.SMB2SessionSetupResponse;
import com.privitra.TransportLayer;
import com.privitra.cj;
import com.privitra.co;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.auth.NtlmProcessor;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2Session;
import com.privitra.smb2.transport.directtcp.DirectTcpTransport;
import com.privitra.smb2.user.UserInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * A connection between client and server.
 */
public class SMB2Connection {

	private SMB2Config cfg;
	private TransportLayer transportLayer;
	/**
	 * Each request is stamped with the current value, and send increments it after writing, so a
	 * fresh connection stamps its first request 0, its second 1, and so on.
	 */
	private AtomicLong messageId = new AtomicLong(0L);
	private String serverName;
	private int port;
	private boolean connected;
	private SMB2Dialect dialect;
	private boolean serverSigningNeeded;
	private int maxTransactSize;
	private int maxReadSize;
	private int maxWriteSize;
	/**
	 * Keyed by the session id the server returns; authenticate fills it and close empties it.
	 */
	private Map<Long, SMB2Session> sessions = new ConcurrentHashMap<>();

	public SMB2Connection(SMB2Config cfg) {
		this.cfg = cfg;
		// The transport exists from construction, with the configured socket timeout, so connect
		// only has to open it.
		setTransportLayer(cfg.getSoTimeout());
	}
	
	@Override
	public SMB2Connection clone(){
		// The copy starts from the same config but takes over this connection's transport and
		// counter, so both objects write to one socket and draw message ids from one sequence;
		// server name, dialect, size limits, sessions and the connected flag stay at their
		// defaults.
		SMB2Connection conn=new SMB2Connection(cfg);
		conn.transportLayer=this.transportLayer;
		conn.messageId=this.messageId;
		return conn;
	}

	/**
	 * Get configuration.
	 * 
	 * @return
	 */
	public SMB2Config getConfig() {
		return cfg;
	}

	/**
	 * Get transport layer.
	 * 
	 * @return
	 */
	public TransportLayer getTransportLayer() {
		return transportLayer;
	}

	/**
	 * Set transport layer.
	 * 
	 * @param soTimeout
	 */
	private void setTransportLayer(int soTimeout) {
		co clientTransportBuffer = new co();
		transportLayer = new DirectTcpTransport(clientTransportBuffer,
				soTimeout);
	}

	public String getServerName() {
		return serverName;
	}

	public int getPort() {
		return port;
	}

	public boolean getConnected() {
		return connected;
	}

	public SMB2Dialect getDialect() {
		return dialect;
	}

	public Map<Long, SMB2Session> getSessions() {
		return sessions;
	}

	public boolean isServerSigningNeeded() {
		return serverSigningNeeded;
	}
	
	/**
	 * Max transact buffer size.
	 * @return
	 */
	public int getMaxTransactSize() {
		return maxTransactSize;
	}

	/**
	 * Max read buffer size.
	 * @return
	 */
	public int getMaxReadSize() {
		return maxReadSize;
	}
	
	public void setMaxReadSize(int maxReadSize) {
		this.maxReadSize = maxReadSize;
	}

	/**
	 * Max write buffer size.
	 * @return
	 */
	public int getMaxWriteSize() {
		return maxWriteSize;
	}
	
	public boolean clientSigningRequired() {
		return cfg.isSigningRequired();
	}

	public long getMessageId() {
		return messageId.get();
	}

	private long messageIdIncrease() {
		return messageId.incrementAndGet();
	}

	/**
	 * Connect a server with specific port.
	 * 
	 * @param serverName
	 * @param port
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws SMBException
	 */
	public void connect(String serverName, int port) throws IOException,
			IllegalArgumentException, SMBException {
		// Connect
		transportLayer.connect(new InetSocketAddress(serverName, port));
		this.serverName = serverName;
		this.port = port;

		// Build negotiate request buffer
		SMB2NegotiateRequest negReq = new SMB2NegotiateRequest(cfg.getSupportedDialects(),
				UUID.randomUUID());
		// On a fresh connection this stamps id 0, and the send below moves the counter to 1 for
		// session setup.
		negReq.setMessageId(getMessageId());
		negReq.a(0);
		// Send negotiate request
		EndianBuffer buf = new EndianBuffer(Endian.LITTLE);
		negReq.write(buf);
		send(buf);
		// Received negotiate response
		SMB2NegotiateResponse negRsp = (SMB2NegotiateResponse) read();
		long status = negRsp.getHeader().status;
		// Only an exact STATUS_SUCCESS fills the negotiated values; any other status sets
		// connected to false without an exception, so callers must check getConnected.
		if (NtStatus.isSuccess(status)
				&& status == NtStatus.STATUS_SUCCESS.getLongValue()) {
			dialect = negRsp.a_4();
			// Server signing is needed when bit 0x02 of b is set, e.g. b = 0x03 gives true and b =
			// 0x01 gives false.
			serverSigningNeeded = (negRsp.b & 0x02) > 0;
			// Each limit is the smaller of the configured buffer size and the server's value, e.g.
			// a configured 1048576 against a server value of 65536 gives 65536.
			maxTransactSize = Math
					.min(getConfig().getTransactBufferSize(), negRsp.c);
			maxReadSize = Math.min(getConfig().getReadBufferSize(), negRsp.d);
			maxWriteSize = Math.min(getConfig().getWriteBufferSize(),
					negRsp.e);
			connected = true;
		} else {
			connected = false;
		}
	}

	/**
	 * Authenticate with user information. If authentication succeed, a new
	 * session will be established.
	 * 
	 * @param user
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws ShortBufferException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws SMBException
	 */
	public SMB2Session authenticate(UserInfo user) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException,
			ShortBufferException, IllegalBlockSizeException,
			BadPaddingException, SMBException {

		NtlmProcessor ntlmProcessor = new NtlmProcessor(cfg);
		// The first round sends the initial token with session id 0; each later round builds the
		// authenticate token from the previous response's blob and echoes the session id the
		// server assigned.
		boolean fstReq = true;
		long sessId = 0;
		long status;
		byte[] serverBlob=null;
		SMB2SessionSetupResponse sesRsp=null;
		do {
			byte[] blob;
			if (fstReq) {
				// First request
				blob = ntlmProcessor.generateNegTokenInit();
				fstReq = false;
			} else {
				blob = ntlmProcessor.genertateAuthenticateToken(user, serverBlob);
			}
			SMB2SessionSetupRequest sesReq = ntlmProcessor.createSMB2SessionSetupRequest(
					dialect, blob, sessId);
			sesReq.setMessageId(getMessageId());
			sesReq.a(1);
			EndianBuffer outBuffer = new EndianBuffer(Endian.LITTLE);
			sesReq.write(outBuffer);
			send(outBuffer);
			cj inBuffer = read();
			sesRsp = (SMB2SessionSetupResponse) inBuffer;
			SMB2Header hdr = sesRsp.getHeader();
			status = hdr.status;
			sessId = hdr.sessionId;
			serverBlob = sesRsp.a_2;
			// Continue auth
		} while (NtStatus.lookup(status) == NtStatus.STATUS_MORE_PROCESSING_REQUIRED);

		// Only a final STATUS_SUCCESS yields a session; any other status that ends the loop throws
		// with the user name in the message.
		if (NtStatus.lookup(status) == NtStatus.STATUS_SUCCESS) {
			SMB2Session session = new SMB2Session(sessId, this);
			session.parseSetupResponse(sesRsp, serverSigningNeeded);
			// The session decides whether signing applies from the setup response and the server's
			// flag; only then is the NTLM exported session key installed as its signing key.
			if (session.isSigningRequired()) {
				byte[] secretKey = ntlmProcessor.getExportedSessionKey();
				session.setSigningKey(secretKey);
			}
			sessions.put(sessId, session);
			return session;
		} else {
			throw new SMBException("SMB2 authentication failed for \""
					+ user.getUsername() + "\".");
		}
	}

	public void send(EndianBuffer outBuffer) throws IllegalArgumentException,
			IOException {
		transportLayer.write(outBuffer);
		// The increment follows the write, so a write that throws leaves the counter unchanged;
		// callers must stamp the request with getMessageId before calling send.
		messageIdIncrease();
	}

	public cj read() throws IOException, SMBException {
		EndianBuffer inBuffer = transportLayer.read();
		cj smb2Buffer = SMB2Packet.parse(inBuffer);
		return smb2Buffer;
	}

	public void close() throws IOException {
		// Nothing is done unless negotiate succeeded.
		if (connected == false) {
			return;
		}
		for (SMB2Session session : sessions.values()) {
			try {
				// A failure closing one session is ignored so the remaining sessions still close
				// and the transport is still disconnected.
				session.close();
			} catch (Exception e) {
			}
		}
		sessions.clear();
		transportLayer.disconnect();
		connected = false;
	}
}
