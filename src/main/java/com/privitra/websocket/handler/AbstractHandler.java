package com.privitra.websocket.handler;

import com.privitra.gateway.Existable;
import com.privitra.http.RequestHeader;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Base of the WebSocket handlers. The protocol sets header and out, calls processHandShake with
 * the query parameters, then onText or onBinaryReceived for each message, and exit() at the end.
 */
public abstract class AbstractHandler implements Existable {
	private static final Logger logger = Logger.getLogger(AbstractHandler.class.getName());
	private static final Pattern PWD = Pattern.compile("((?:pwd|password|passwd)=)[^&\\s]*", Pattern.CASE_INSENSITIVE);

	public RequestHeader header;
	public OutputInterface out;
	/** The query parameters of the handshake (and __ip, the client's address). */
	public Map<String, String> properties;

	public abstract void processHandShake(String method, Map<String, String> properties) throws Exception;

	public abstract void onText(String data) throws Exception;

	public abstract void onBinaryReceived(byte[] data) throws Exception;

	/**
	 * Closes the session.
	 */
	@Override
	public void exit() {
		try {
			if (out != null) {
				out.close(0, null);
			}
		} catch (IOException e) {
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}

	/**
	 * Hides password values in a URL or header before it is logged.
	 */
	public static String maskURLPwd(String url) {
		return url == null ? null : PWD.matcher(url).replaceAll("$1***");
	}
}
