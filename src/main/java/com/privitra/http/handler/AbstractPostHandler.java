/*
 * Reads a POST body of exactly Content-Length bytes as UTF-8 text and passes it to a subclass's
 * doPost, together with the request header and a response bound to the same output. setHeader must
 * be called before process, because process takes the body length from the stored header. A
 * negative length, a length over MAX_BODY, or an HttpHandlerException from doPost is answered on
 * the wrapped stream instead of being thrown.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.SocketSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base of the POST handlers: reads the url-encoded body (Content-Length bytes) and hands it to
 * doPost. An HttpHandlerException becomes a 500 reply with its message.
 */
public abstract class AbstractPostHandler implements HttpHandlerInterface {
	/** The largest body read. */
	private static final int MAX_BODY = 1 << 20;

	/**
	 * Set by setHeader and read by process, so process throws NullPointerException if setHeader
	 * was never called.
	 */
	protected RequestHeader header;
	protected boolean isSSL;

	@Override
	public void setHeader(RequestHeader header) {
		this.header = header;
	}

	@Override
	public void setSSL(boolean ssl) {
		isSSL = ssl;
	}

	/**
	 * Ignores the source, since the body is read only from the stream handed to process.
	 */
	@Override
	public void setSource(SocketSource source) {
	}

	@Override
	public void process(InputStream in, OutputStream out) throws Exception {
		// The wrapper is created outside the try so the catch can still write the error reply on
		// it.
		HttpOutStream o = new HttpOutStream(out);
		try {
			String len = header.getHeader(HttpHeader.HEADER_CONTENT_LENGTH);
			// A missing header means an empty body; a non-numeric value throws
			// NumberFormatException, which this catch does not handle.
			int n = len == null ? 0 : Integer.parseInt(len.trim());
			if (n < 0 || n > MAX_BODY) {
				throw new HttpHandlerException("Invalid content length");
			}
			// readNBytes stops early at end of stream, so Content-Length 10 with only 4 bytes sent
			// gives a 4-character query.
			doPost(header, new String(in.readNBytes(n), StandardCharsets.UTF_8), new HttpResponse(o));
		} catch (HttpHandlerException e) {
			HttpResponse.writeError(o, e);
		}
	}

	protected abstract void doPost(HttpHeader header, String query, HttpResponse response)
			throws HttpHandlerException, UnsupportedEncodingException;
}
