package com.privitra.protocol;

import java.net.Socket;

/**
 * Gives the socket a protocol runs on.
 */
public interface SocketSource {
	public Socket getSocket();
}
