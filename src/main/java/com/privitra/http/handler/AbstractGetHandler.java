/*
 * Base for GET handlers: process wraps the URL in an HttpRequest and the stream in an
 * HttpResponse, then hands both to the subclass's doGet. The setters store the client IP, request
 * header and protocol listener in fields, so doGet only sees them if they are set before process
 * is called.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractGetHandler implements
		HttpHandlerInterface {
	
	protected ProtocolListener listener;
	protected String clientIp;

	protected RequestHeader header;
	protected boolean isSSL;
	
	
	public static final String ACTION="action";
	
	public static final String ACTION_UPDATE="update";
	public static final String ACTION_DELETE="delete";
	public static final String ACTION_ADD="add";
	public static final String ACTION_LIST="list";
	
	
	/**
	 * An HttpHandlerException thrown by doGet becomes a status 500 plain-text reply carrying its message; other
	 * exceptions propagate to the caller.
	 */
	public void process(String url, HttpOutStream out) {
		try {
			HttpRequest req = new HttpRequest(url);
			HttpResponse res = new HttpResponse(out);
			doGet(req, res);
		} catch (HttpHandlerException e) {
			HttpResponse.writeError(out, e);
		}
	}
	
	protected void sendText(String data) {

	}


	public void setClientIP(String ip) {
		clientIp = ip;
	}

	protected abstract void doGet(HttpRequest req, HttpResponse res) throws HttpHandlerException;


	public void setRequestHeader(RequestHeader header) {
		this.header = header;
	}


	public void setProtocolListener(ProtocolListener listener) {
		this.listener = listener;
	}

	@Override
	public void setHeader(RequestHeader header) {
		this.header = header;
	}

	@Override
	public void setSSL(boolean ssl) {
		isSSL = ssl;
	}

	@Override
	public void setSource(SocketSource source) {
	}

	@Override
	public void process(InputStream in, OutputStream out) {
		process(header.getPath(), new HttpOutStream(out));
	}
}
