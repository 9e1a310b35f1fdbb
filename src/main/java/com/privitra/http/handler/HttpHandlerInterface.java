package com.privitra.http.handler;

import com.privitra.http.RequestHeader;
import com.privitra.protocol.SocketSource;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A handler for one HTTP request, found by HttpHandlerManager from the first path segment.
 */
public interface HttpHandlerInterface {
	public void setHeader(RequestHeader header);

	public void setSSL(boolean ssl);

	public void setSource(SocketSource source);

	/**
	 * Answers the request whose header was set; in is the rest of the request (a POST body).
	 */
	public void process(InputStream in, OutputStream out) throws Exception;
}
