package com.privitra;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privitra.gateway.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends events (UserEvent, AttackEvent, LicenseEvent) to the monitor host of gateway.conf, one
 * JSON line per connection: the event's fields and "event", its class name.
 */
public class MonitorClient {
	private static final Gson gson = new Gson();
	private static MonitorClient instance;
	private final String host;
	private final int port;

	private MonitorClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * The client of the configured monitor host; throws when none is set.
	 */
	public static synchronized MonitorClient getInstance() throws IOException {
		Config cfg = Config.getInstance();
		if (cfg.getMonitorServerHost() == null) {
			throw new IOException("No monitor host is set");
		}
		if (instance == null || !instance.host.equals(cfg.getMonitorServerHost()) || instance.port != cfg.getMonitorServerPort()) {
			instance = new MonitorClient(cfg.getMonitorServerHost(), cfg.getMonitorServerPort());
		}
		return instance;
	}

	public void send(Object event) throws IOException {
		JsonObject json = gson.toJsonTree(event).getAsJsonObject();
		json.addProperty("event", event.getClass().getSimpleName());
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 5000);
			OutputStream out = s.getOutputStream();
			out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}
}
