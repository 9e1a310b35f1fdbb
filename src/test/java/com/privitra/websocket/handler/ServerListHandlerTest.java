/*
 * Starts a gateway over a servers file with three entries (rdp server a, ssh server b, disabled c)
 * and an empty user list, then opens /SERVERLIST sessions whose query filters by protocol and
 * modification time. read() returns the single text message each session sends and waits for the
 * server to close. The servers file gets a fixed modification time, so since values on either side
 * of it test the changed and unchanged cases.
 */
package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerListHandlerTest {
	@TempDir
	static Path dir;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Server a has credentials and an address that must not appear in the list; c is disabled.
		Files.writeString(dir.resolve("servers.json"), "{\"servers\":[{\"id\":\"a\",\"server\":\"10.0.0.1\",\"protocol\":\"rdp\","
				+ "\"rdp\":{\"username\":\"u\",\"password\":\"secret\"}},{\"id\":\"b\",\"server\":\"h\",\"protocol\":\"ssh\"},"
				+ "{\"id\":\"c\",\"server\":\"h\",\"disabled\":true}]}");
		// Fixed at 1_000_000_000_000 ms, so since=1_000_000_000_001 counts as unchanged.
		Files.setLastModifiedTime(dir.resolve("servers.json"), FileTime.fromMillis(1_000_000_000_000L));
		Files.writeString(dir.resolve("users.json"), "{}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nserversFile = "
				+ dir.resolve("servers.json") + "\nusersFile = " + dir.resolve("users.json") + "\n");
		GatewayRuntime.main(new String[] { conf.toString() });
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	/** Opens the path and answers the first text message; the session then closes. */
	static String read(String path) throws Exception {
		// Only the first text is kept; later complete calls on the future do nothing.
		CompletableFuture<String> text = new CompletableFuture<String>();
		CompletableFuture<Integer> closed = new CompletableFuture<Integer>();
		HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				text.complete(data.toString());
				return WebSocket.Listener.super.onText(ws, data, last);
			}

			@Override
			public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
				closed.complete(status);
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		String result = text.get(5, TimeUnit.SECONDS);
		// Waiting for the close means the next read starts after this session has ended.
		closed.get(5, TimeUnit.SECONDS);
		return result;
	}

	@Test
	void sendsTheServerList() throws Exception {
		String json = read("/SERVERLIST?protocol=rdp");
		assertTrue(json.contains("\"id\":\"a\""), json);
		// The rdp filter drops b, disabled c never appears, and a's password and address stay out.
		assertFalse(json.contains("\"id\":\"b\"") || json.contains("\"id\":\"c\"") || json.contains("secret") || json.contains("10.0.0.1"), json);
		// since=1 is older than the file, so the ssh list is sent.
		String ssh = read("/SERVERLIST?protocol=ssh&since=1");
		assertTrue(ssh.contains("\"id\":\"b\"") && !ssh.contains("\"id\":\"a\""), ssh);
	}

	@Test
	void sendsNothingWhenUnchangedOrWhenUsersMustLogIn() throws Exception {
		// Newer than the file gives "{}", but noConnected=true sends the list anyway.
		assertEquals("{}", read("/SERVERLIST?since=" + 1_000_000_000_001L));
		assertTrue(read("/SERVERLIST?since=" + 1_000_000_000_001L + "&noConnected=true").contains("\"id\":\"a\""));
		// Once users.json holds a user, an anonymous request gets "{}"; finally restores the empty
		// list for the other test.
		Files.writeString(dir.resolve("users.json"), "{\"users\":[{\"name\":\"alice\",\"password\":\"pw\"}]}");
		try {
			assertEquals("{}", read("/SERVERLIST"));
		} finally {
			Files.writeString(dir.resolve("users.json"), "{}");
		}
	}
}
