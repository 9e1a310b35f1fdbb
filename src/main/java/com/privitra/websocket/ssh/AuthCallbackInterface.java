package com.privitra.websocket.ssh;

import java.io.IOException;

/**
 * Asks the user for what a login method needs.
 */
public interface AuthCallbackInterface {
	/**
	 * The answers to the prompts, or null to give up.
	 */
	public String[] onAuth(String method, String name, String instruction, String[] prompts, boolean[] echo) throws IOException;
}
