/*
 * Starts the gateway process: main loads the configuration, records the host's name and address,
 * marks the licence applied, registers the handlers and then starts one listener thread for the
 * main port. A second, plain listener starts only when SSL, HTTPS redirection and a positive HTTP
 * port are all configured. Started listeners go into a shared list, which both start and the stop
 * run by the shutdown hook lock. main returns only after each listener has a server socket.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.http.handler.ClipHandler;
import com.privitra.http.handler.DownloadHandler;
import com.privitra.http.handler.GatewayControlHandler;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.PasskeyHandler;
import com.privitra.http.handler.PlaySrtHandler;
import com.privitra.tools.Variable;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.ServerListHandler;
import com.privitra.websocket.handler.RdpHandler;
import com.privitra.websocket.handler.SSHHandler;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The gateway's start: reads gateway.conf (or the file given as the first argument), loads the
 * licence, registers the handlers and listens on the configured port.
 */
public class GatewayRuntime {
	private static final Logger logger = Logger.getLogger(GatewayRuntime.class.getName());

	/**
	 * Milliseconds since the epoch, set when main begins; it stays 0 until then.
	 */
	public static long startTime;

	/**
	 * Guards registerHandlers so a repeated call registers nothing a second time.
	 */
	private static boolean registered;

	private static final List<SocketListener> listeners = new ArrayList<SocketListener>();

	public static void main(String[] args) throws Exception {
		startTime = System.currentTimeMillis();
		// Without an argument the file is gateway.conf, resolved against the working directory.
		Config config = Config.load(Paths.get(args.length > 0 ? args[0] : "gateway.conf"));
		try {
			InetAddress local = InetAddress.getLocalHost();
			Variable.HOST_NAME = local.getHostName();
			Variable.HOST_ADDRESS = local.getHostAddress();
		} catch (Exception e) {
			// If the local host lookup fails, the name and address fall back to loopback values.
			Variable.HOST_NAME = "localhost";
			Variable.HOST_ADDRESS = "127.0.0.1";
		}

		LicenseManager.setLicenseApplied(true);
		if (!LicenseManager.getCurrent().isValid()) {
			logger.warning("The gateway runs without a valid licence");
		}

		registerHandlers();

		// Registered before any listener starts, so every listener added by start is stopped when
		// the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(GatewayRuntime::stop));
		SocketListener main = createListener(config, config.getPort(), config.isSSL(), false);
		start(main);
		if (config.isSSL() && config.isRedirectToHttps() && config.getHttpPort() > 0) {
			// This listener has SSL off and redirect on, which each of its ConnectionThreads gets
			// as redirectToHttps.
			start(createListener(config, config.getHttpPort(), false, true));
		}
		for (SocketListener l : listeners) {
			// Polls every 50 ms until the listener's own thread has set serverSocket, so main does
			// not return before every port is open.
			while (l.serverSocket == null) {
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Registers the HTTP and WebSocket handlers by the first segment of their paths.
	 */
	static synchronized void registerHandlers() {
		if (registered) {
			return;
		}
		registered = true;
		HandlerManager.register("SERVERLIST", ServerListHandler.class);
		HandlerManager.register("SSH", SSHHandler.class);
		HandlerManager.register("RDP", RdpHandler.class);
		HttpHandlerManager.register("CONTROL", GatewayControlHandler.class);
		HttpHandlerManager.register("PASSKEY", PasskeyHandler.class);
		HttpHandlerManager.register("PLAYSRT", PlaySrtHandler.class);
		HttpHandlerManager.register("CLIP", ClipHandler.class);
		HttpHandlerManager.register("DOWNLOAD", DownloadHandler.class);
	}

	private static void start(SocketListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		Thread t = new Thread(() -> {
			try {
				listener.run();
			} catch (RuntimeException e) {
				// A RuntimeException from any listener logs its message and ends the whole process
				// with status 1, not just this thread.
				logger.log(Level.SEVERE, e.getMessage());
				System.exit(1);
			}
		}, "Listener-" + listener.getPort());
		t.start();
	}

	/**
	 * A listener whose clients each get a ConnectionThread with the connection settings.
	 */
	static SocketListener createListener(Config config, int port, boolean ssl, boolean redirect) {
		SocketListener listener = new SocketListener(port) {
			@Override
			public void onNewClient(Socket socket) {
				// Each accepted socket gets its own thread, with the per-connection settings read
				// from config at accept time.
				ConnectionThread t = new ConnectionThread(socket, isSSL, dnsLookup, config.getWWWRoot(),
						config.getWorkDir(), config.isCacheEnabled(), this.listener);
				t.soTimeout = config.getSoTimeout();
				t.redirectToHttps = redirect;
				t.redirectPort = config.getRedirectPort();
				t.basicAuth = config.isBasicAuth();
				t.proxyEnabled = config.isProxyEnabled();
				t.start();
			}
		};
		listener.setSSL(ssl);
		listener.setKeyStore(config.getKeyStore(), config.getKeyStorePassword());
		listener.setTrustStore(config.getTrustStore(), config.getTrustStorePassword());
		listener.setSSLProtocols(config.getSSLProtocols());
		listener.setEnabledCipherSuites(config.getCipherSuites());
		listener.setNeedClientAuth(config.isNeedClientAuth());
		listener.setBacklog(config.getBacklog());
		listener.setDNSLookup(config.isDNSLookup());
		listener.bind(config.getBindAddress());
		return listener;
	}

	/**
	 * Stops the listeners.
	 */
	public static void stop() {
		// Holding the lock makes a concurrent start wait; clearing the list means a second call
		// stops nothing again.
		synchronized (listeners) {
			for (SocketListener l : listeners) {
				l.stop();
			}
			listeners.clear();
		}
	}
}
