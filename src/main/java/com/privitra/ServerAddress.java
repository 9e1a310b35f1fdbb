package com.privitra;

/**
 * Host and port of a server to connect to.
 */
public class ServerAddress {
	public String host;
	public int port;

	public ServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
