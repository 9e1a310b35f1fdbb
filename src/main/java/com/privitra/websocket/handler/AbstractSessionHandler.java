package com.privitra.websocket.handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the WebSocket handlers that work on a user session.
 */
public abstract class AbstractSessionHandler extends AbstractHandler {
	/**
	 * SHA-256 of the UTF-8 bytes of s.
	 */
	public static byte[] getHash(String s) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
	}
}
