/*
 * Static hub for session lifecycle events. create, login, isReady, close and clientDisconnected
 * each pass the event first to the session plugin from the configured plugin manager and then to
 * the listeners registered with addSessionListener. Depending on the event, they also append a CSV
 * line through the configured rotating writer, send a UserEvent to the monitor server and update
 * Metrics counters. The plugin manager, CSV writer and monitor host are read from Config once,
 * when the class loads. The monitor event type is 0 for create, 1 for clientDisconnected and 2 for
 * close.
 */
package com.privitra.gateway.plugin;

import com.privitra.AttackEvent;
import com.privitra.LicenseEvent;
import com.privitra.Metrics;
import com.privitra.MonitorClient;
import com.privitra.RotatingFileWriter;
import com.privitra.UserEvent;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Sessions {
	private static final String ACTION_DISCONNECT = "DISCONNECT";

	private static final String ACTION_CONNECT = "CONNECT";
	private static final String ACTION_LOGIN = "LOGIN";
	private static final Logger logger = Logger.getLogger(Sessions.class.getName());
	/**
	 * Read once when the class loads, so later changes in Config are not seen here.
	 */
	private static ManagerInterface pluginManager = Config.getInstance().getPluginManager();
	private static RotatingFileWriter csvWriter = Config.getInstance().getCSVWrtier();
	/**
	 * True when no monitor host is configured; every method that sends to the monitor then returns
	 * at once.
	 */
	private static boolean noMonitor = Config.getInstance().getMonitorServerHost() == null;

	/**
	 * Each add, remove and get is locked on its own; the dispatch loops read the size once and
	 * then fetch each index in turn.
	 */
	private static List<SessionInterface> sessionListeners = Collections
			.synchronizedList(new ArrayList<SessionInterface>());
	/**
	 * nTotal and nSucess grow only while the matching Metrics counter exists; nFailed grows on
	 * every close of a session that never logged in.
	 */
	private static long nSucess = 0, nFailed = 0;
	private static long nTotal = 0;

	public static void addSessionListener(SessionInterface si) {
		sessionListeners.add(si);
	}

	public static void removeSessionListener(SessionInterface si) {
		// indexOf uses equals, so only the first equal listener is removed; a listener added twice
		// needs two removals, and one not found only logs a warning.
		int index = sessionListeners.indexOf(si);
		if (index != -1) {
			sessionListeners.remove(index);
		} else {
			logger.warning("Can not find session listener");
		}

	}

	public static void create(String sessionId, SessionInformation sessionInformation,
			SessionReaderInterface sessionReader) {
		// The plugin sees the new session before the CSV line, the monitor event and the
		// registered listeners.
		SessionInterface sessionListener = pluginManager == null ? null : pluginManager.getSessionPlugin();
		if (sessionListener != null) {
			sessionListener.onSessionCreated(sessionId, sessionInformation, sessionReader);
		}

		writeCSV(sessionInformation, ACTION_CONNECT);
		sendUserEventToMonitor(0, sessionId, sessionReader);
		// Listeners are called in the order they were registered.
		for (int i = 0, length = sessionListeners.size(); i < length; i++) {
			sessionListeners.get(i).onSessionCreated(sessionId, sessionInformation, sessionReader);
		}
		if (Metrics.totalConnections != null) {
			nTotal++;
			Metrics.totalConnections.add(1L, null);
		}
		if (Metrics.activeClients != null) {
			// Set from the reader's current total rather than incremented, so the gauge follows
			// the reader's own count.
			Metrics.activeClients.set(sessionReader.getTotalClients(), null);
		}
		if (Metrics.joinedSessions != null) {

			if (sessionInformation.isJoinedSession()) {
				Metrics.joinedSessions.add(1L, null);
			}
		}

	}

	/**
	 * Login sends no monitor event; it notifies the plugin, writes a LOGIN line and notifies the
	 * listeners.
	 */
	public static void login(String sessionId, SessionInformation sessionInformation) {
		SessionInterface sessionListener = null;
		if (pluginManager != null) {
			sessionListener = pluginManager.getSessionPlugin();
			if (sessionListener != null) {
				sessionListener.onSessionLogin(sessionId, sessionInformation);
			}
		}

		writeCSV(sessionInformation, ACTION_LOGIN);

		for (int i = 0, length = sessionListeners.size(); i < length; i++) {
			sessionListeners.get(i).onSessionLogin(sessionId, sessionInformation);
		}
		if (Metrics.successfulLogins != null) {
			nSucess++;
			Metrics.successfulLogins.add(1L, null);
		}
	}

	/**
	 * Only the plugin and registered listeners that implement SessionReady receive onSessionReady.
	 */
	public static void isReady(String sessionId, SessionInformation sessionInformation) {
		// No CSV line, monitor event or metric is produced for this event.
		SessionInterface sessionListener = null;
		if (pluginManager != null) {
			sessionListener = pluginManager.getSessionPlugin();
			if (sessionListener instanceof SessionReady) {
				((SessionReady) sessionListener).onSessionReady(sessionId, sessionInformation);
			}
		}

		for (int i = 0, length = sessionListeners.size(); i < length; i++) {
			SessionInterface listener = sessionListeners.get(i);
			if (listener instanceof SessionReady) {
				((SessionReady) listener).onSessionReady(sessionId, sessionInformation);
			}
		}
	}

	public static void close(String sessionId, SessionReaderInterface sessionReader) {
		SessionInterface sessionListener = pluginManager == null ? null : pluginManager.getSessionPlugin();
		if (sessionListener != null) {
			sessionListener.onSessionTerminated(sessionId, sessionReader);
		}
		// Fetched after the plugin has run; it must still be present, as hasLoggedIn is called on
		// it directly.
		SessionInformation sessionInformation = sessionReader.getSessionInfo(sessionId);
		// A session that closes without logging in counts as a failed login, for example a client
		// that connects and drops before authenticating.
		if (!sessionInformation.hasLoggedIn()) {
			nFailed++;
			if (Metrics.failedLogins != null) {
				Metrics.failedLogins.add(1L, null);
			}
		}
		writeCSV(sessionInformation, ACTION_DISCONNECT);
		sendUserEventToMonitor(2, sessionId, sessionReader);
		for (int i = 0, length = sessionListeners.size(); i < length; i++) {
			sessionListeners.get(i).onSessionTerminated(sessionId, sessionReader);
		}
		if (Metrics.activeClients != null) {
			// Sets one less than the reader's total: with 5 clients counted there, the gauge shows
			// 4.
			Metrics.activeClients.set(sessionReader.getTotalClients() - 1L, null);
		}
		if (Metrics.closedJoinedSessions != null) {
			// Only a joined session with no parent is counted, so joined child sessions closing do
			// not add to this counter.
			if (sessionInformation.isJoinedSession() && sessionInformation.getParent() == null) {
				Metrics.closedJoinedSessions.add(1L, null);
			}
		}
	}

	/**
	 * Only sends monitor event type 1; no plugin, listener, CSV or metrics update happens here.
	 */
	public static void clientDisconnected(String sessionId, SessionReaderInterface sessionReader) {
		sendUserEventToMonitor(1, sessionId, sessionReader);

	}

	private static final void writeCSV(SessionInformation sessionInformation, String action) {
		// Only session information that is an AbstractSessionHandler can render a CSV line; any
		// other kind is skipped without a message.
		if (csvWriter != null && sessionInformation instanceof AbstractSessionHandler) {
			AbstractSessionHandler abs = (AbstractSessionHandler) sessionInformation;
			// The line is encoded as UTF-8 and handed to the writer as one block.
			byte[] data = abs.toCSV(action).getBytes(StandardCharsets.UTF_8);
			try {
				csvWriter.write(data, data.length);
			} catch (IOException e) {
				// write failures are ignored
			}
		}
	}

	public static void exit() {
		if (csvWriter != null) {
			try {
				// Closes the writer's stream directly; a later writeCSV would hit an IOException,
				// which writeCSV ignores.
				csvWriter.outputStream.close();
			} catch (IOException e) {
				RotatingFileWriter.logger.log(Level.SEVERE, "FileStore", e);
			}
		}
	}

	private static void sendUserEventToMonitor(int type, String sessionId, SessionReaderInterface sessionReader) {
		if (noMonitor) {
			return;
		}
		SessionInformation sessionInformation = sessionReader.getSessionInfo(sessionId);
		// Only an IOException from the monitor client is caught and logged, so the calling session
		// event carries on.
		try {
			MonitorClient sender = MonitorClient.getInstance();
			String username = sessionInformation.getConfig().username;
			String server = sessionInformation.getConfig().server;
			long time = System.currentTimeMillis();
			sender.send(new UserEvent(username, server, time, type));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public static void sendAttackEventToMonitor(String device, String type, String description, long time) {
		if (noMonitor) {
			return;
		}
		try {
			MonitorClient sender = MonitorClient.getInstance();
			// A time of 0 means the current time.
			if (time == 0) {
				time = System.currentTimeMillis();
			}
			sender.send(new AttackEvent(time, device, type, description));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public static void sendLicenseEventToMonitor(int eventCode, String username) {
		if (noMonitor) {
			return;
		}
		try {
			MonitorClient sender = MonitorClient.getInstance();
			long time = System.currentTimeMillis();
			sender.send(new LicenseEvent(time, eventCode, username));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

}
