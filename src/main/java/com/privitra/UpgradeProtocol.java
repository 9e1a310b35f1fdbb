package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * Takes every Upgrade request that is not a WebSocket. No protocol served this way is known, so it
 * answers that the upgrade is not served, and the connection is closed.
 */
public class UpgradeProtocol extends ProtocolHandler {

	public UpgradeProtocol(BufferedInputStream inputStream, BufferedOutputStream outputStream) {
		super(inputStream, outputStream);
	}

	@Override
	public void handleRequest() {
		logger.warning("Upgrade to " + requestHeader.getHeader("Upgrade") + " is not served, from " + clientIp);
		HttpResponse.sendText(new HttpOutStream(outputStream), "Upgrade not supported", 501);
	}
}
