package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * The server side of a WebSocket session (RFC 6455).
 */
public class WebSocketProtocol extends ProtocolHandler {

	public WebSocketProtocol(BufferedInputStream inputStream, BufferedOutputStream outputStream) {
		super(inputStream, outputStream);
	}

	@Override
	public void handleRequest() {
		HttpResponse.sendText(new HttpOutStream(outputStream), "Not Found", 404);
	}
}
