package com.privitra.smb2.client;

import com.privitra.protocol.smb2.SMBException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client which takes global information.
 */
public class SMB2Client {

	private SMB2Config cfg;
	private Map<String, SMB2Connection> connections = new ConcurrentHashMap<>();
	/**
	 * 445 is the standard port for SMB over direct TCP, used when no port is given.
	 */
	private int defaultTcpSmbPort = 445;

	public SMB2Client(SMB2Config cfg) {
		this.cfg = cfg;
	}

	/**
	 * Get global configuration.
	 * 
	 * @return
	 */
	public SMB2Config getConfig() {
		return cfg;
	}

	/**
	 * Connect server with default port - 445.
	 * 
	 * @param serverName
	 * @return
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws SMBException
	 */
	public SMB2Connection connectServer(String serverName) throws IOException,
			IllegalArgumentException, SMBException {
		return connectServer(serverName, defaultTcpSmbPort);
	}

	/**
	 * Connect server with port.
	 * 
	 * @param serverName
	 * @param port
	 * @return
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws SMBException
	 */
	public SMB2Connection connectServer(String serverName, int port)
			throws IOException, IllegalArgumentException, SMBException {
		// The connection is stored even when negotiation fails and leaves it unconnected; callers
		// check getConnected() to tell.
		SMB2Connection connection = new SMB2Connection(cfg);
		connection.connect(serverName, port);
		String connectionTableKey = getConnectionTableKey(serverName, port);
		// A second connect to the same server and port replaces the earlier table entry.
		connections.put(connectionTableKey, connection);
		return connection;
	}

	/**
	 * Key is the name exactly as passed, e.g. "fs01" and 445 give "fs01:445"; a host name and its
	 * IP address give different keys.
	 */
	public static String getConnectionTableKey(String serverName, int port) {
		return serverName + ":" + port;
	}

	public SMB2Connection getConnection(String connectionTableKey) {
		return connections.get(connectionTableKey);
	}

	public SMB2Connection getConnection(String serverName, int port) {
		String connectionTableKey = SMB2Client.getConnectionTableKey(
				serverName, port);
		return getConnection(connectionTableKey);
	}
}
