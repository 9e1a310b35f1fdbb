package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.GetValue;
import com.privitra.protocol.Protocol;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.logging.Logger;

/**
 * Base of the protocols a connection runs after its request header was read: run() calls
 * handleRequest() with the header and streams set.
 */
public abstract class ProtocolHandler implements Protocol {
	protected static final Logger logger = Logger.getLogger(ProtocolHandler.class.getName());

	/** The rest of the request after its header (a POST body is read from here). */
	protected BufferedInputStream socket;
	protected BufferedOutputStream outputStream;
	protected RequestHeader requestHeader;
	protected ProtocolListener listener;
	protected SocketSource source;
	protected boolean basicAuth;
	protected boolean ssl;
	protected String clientIp;

	public ProtocolHandler(BufferedInputStream inputStream, BufferedOutputStream outputStream) {
		this.socket = inputStream;
		this.outputStream = outputStream;
	}

	public abstract void handleRequest();

	@Override
	public void run() {
		handleRequest();
	}

	@Override
	public void setListener(ProtocolListener listener) {
		this.listener = listener;
	}

	@Override
	public void setArgs(GetValue args) {
		this.requestHeader = (RequestHeader) args;
	}

	@Override
	public GetValue getArgs() {
		return requestHeader;
	}

	@Override
	public void setBasicAuth(boolean b) {
		this.basicAuth = b;
	}

	@Override
	public void stop() {
	}

	@Override
	public void setSSL(boolean b) {
		this.ssl = b;
	}

	@Override
	public void setClientIp(String s) {
		this.clientIp = s;
	}

	@Override
	public void setSource(SocketSource s) {
		this.source = s;
	}

	@Override
	public SocketSource getSource() {
		return source;
	}

	@Override
	public boolean closeAfter() {
		return true;
	}
}
