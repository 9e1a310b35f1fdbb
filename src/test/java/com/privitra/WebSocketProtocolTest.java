/*
 * Runs one gateway listener for the whole class and drives its WebSocket support with the JDK
 * client and with raw sockets. EchoHandler puts each handshake map, message and exit into the
 * static EVENTS queue, which every test reads in order. Each test must therefore consume all the
 * events it causes. The client side collects its own events in Client.got. Both queues are polled
 * with a five-second limit, so a missing event fails the test instead of hanging it.
 */
package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.websocket.handler.AbstractHandler;
import com.privitra.websocket.handler.HandlerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketProtocolTest {
	static final BlockingQueue<Object> EVENTS = new LinkedBlockingQueue<Object>();
	static SocketListener listener;
	static int port;

	/** Records what the protocol hands it and echoes every message back. */
	public static class EchoHandler extends AbstractHandler {
		@Override
		public void processHandShake(String method, Map<String, String> properties) {
			EVENTS.add(properties);
		}

		@Override
		public void onText(String data) throws Exception {
			if (data.equals("boom")) {
				// A throw from the handler is what the 1011 test provokes.
				throw new IllegalStateException("boom");
			}
			EVENTS.add("text " + data);
			out.send("echo " + data);
		}

		@Override
		public void onBinaryReceived(byte[] data) throws Exception {
			EVENTS.add(data);
			out.send(data, 0, data.length);
		}

		@Override
		public void exit() {
			EVENTS.add("exit");
			super.exit();
		}
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path conf = Files.writeString(dir.resolve("gateway.conf"),
				"port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\n");
		Config config = Config.load(conf);
		HandlerManager.register("ECHOTEST", EchoHandler.class);
		listener = GatewayRuntime.createListener(config, port, false, false);
		new Thread(listener).start();
		// Waits up to 500 × 10 ms for the listener thread to bind.
		for (int i = 0; i < 500 && listener.serverSocket == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull(listener.serverSocket);
	}

	@AfterAll
	static void stop() {
		listener.stop();
	}

	static Object next() throws InterruptedException {
		return poll(EVENTS);
	}

	static Object poll(BlockingQueue<Object> q) throws InterruptedException {
		Object o = q.poll(5, TimeUnit.SECONDS);
		assertNotNull(o, "timed out");
		return o;
	}

	/** Collects whole messages, pongs and the close status the client receives. */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream bin = new ByteArrayOutputStream();

		/**
		 * Fragments are joined until last; request(1) asks the JDK client for the next event,
		 * without which no further callbacks arrive.
		 */
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				got.add(text.toString());
				text.setLength(0);
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			byte[] b = new byte[data.remaining()];
			data.get(b);
			bin.writeBytes(b);
			if (last) {
				got.add(bin.toByteArray());
				bin.reset();
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer data) {
			got.add("pong " + StandardCharsets.UTF_8.decode(data));
			ws.request(1);
			return null;
		}

		/**
		 * No request(1) here: the close is the last event.
		 */
		public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
			got.add("close " + status);
			return null;
		}

		Object next() throws InterruptedException {
			return poll(got);
		}

		WebSocket open() throws Exception {
			return HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ECHOTEST?a=1&pwd=x&b=x%20y"), this)
					.get(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void session() throws Exception {
		Client c = new Client();
		WebSocket ws = c.open();
		// Query values are URL-decoded, %20 becoming a space, and the gateway adds __ip with the
		// client address.
		assertEquals(Map.of("a", "1", "pwd", "x", "b", "x y", "__ip", "127.0.0.1"), next());

		ws.sendText("hello", true).get(5, TimeUnit.SECONDS);
		assertEquals("text hello", next());
		assertEquals("echo hello", c.next());

		String big = "x".repeat(300);
		// 300 bytes exceed 125, so the frame needs the 16-bit extended length.
		ws.sendText(big, true).get(5, TimeUnit.SECONDS);
		assertEquals("text " + big, next());
		assertEquals("echo " + big, c.next());

		// 70000 exceeds 65535, so the 64-bit length form is used; the fixed seed keeps the data
		// reproducible.
		byte[] data = new byte[70000];
		new java.util.Random(1).nextBytes(data);
		ws.sendBinary(ByteBuffer.wrap(data), true).get(5, TimeUnit.SECONDS);
		assertArrayEquals(data, (byte[]) next());
		assertArrayEquals(data, (byte[]) c.next());

		// Two fragments must reach the handler as one message.
		ws.sendText("hel", false).get(5, TimeUnit.SECONDS);
		ws.sendText("lo", true).get(5, TimeUnit.SECONDS);
		assertEquals("text hello", next());
		assertEquals("echo hello", c.next());

		ws.sendPing(ByteBuffer.wrap("p1".getBytes(StandardCharsets.UTF_8))).get(5, TimeUnit.SECONDS);
		// The pong carries the ping's payload back.
		assertEquals("pong p1", c.next());

		ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(5, TimeUnit.SECONDS);
		// Status 1000 is echoed first, then the handler's exit runs.
		assertEquals("close 1000", c.next());
		assertEquals("exit", next());
	}

	@Test
	void handlerFailureClosesWith1011() throws Exception {
		Client c = new Client();
		WebSocket ws = c.open();
		assertTrue(next() instanceof Map);
		ws.sendText("boom", true).get(5, TimeUnit.SECONDS);
		// An exception in onText closes the connection with status 1011.
		assertEquals("close 1011", c.next());
		assertEquals("exit", next());
	}

	static Socket raw(String path, String key, String version) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
				+ "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: " + version
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return s;
	}

	static String readHeader(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time up to the blank line, so no frame bytes after the header are
		// consumed.
		for (int b; !sb.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;) {
			sb.append((char) b);
		}
		return sb.toString();
	}

	@Test
	void rawHandshakeAndFraming() throws Exception {
		String key = "dGhlIHNhbXBsZSBub25jZQ==";
		// Each row holds path, key, version and expected status: a malformed key, version 8, and
		// an unregistered handler.
		String[][] bad = { { "/ECHOTEST", "abc", "13", "400" }, { "/ECHOTEST", key, "8", "400" },
				{ "/NOPE?a=1", key, "13", "404" } };
		for (String[] b : bad) {
			try (Socket s = raw(b[0], b[1], b[2])) {
				String h = readHeader(s.getInputStream());
				assertTrue(h.startsWith("HTTP/1.1 " + b[3] + " "), h);
			}
		}

		// A subpath under /ECHOTEST still reaches the handler.
		try (Socket s = raw("/ECHOTEST/sub?x=1", key, "13")) {
			InputStream in = s.getInputStream();
			String h = readHeader(in);
			assertTrue(h.startsWith("HTTP/1.1 101 "), h);
			// The key and accept value are the sample pair of RFC 6455.
			assertTrue(h.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), h);
			assertTrue(next() instanceof Map);
			// An unmasked text frame; clients must mask, so the server answers with a close frame
			// of status 0x03EA = 1002 and ends the handler.
			s.getOutputStream().write(new byte[] { (byte) 0x81, 2, 'h', 'i' });
			assertArrayEquals(new byte[] { (byte) 0x88, 2, 0x03, (byte) 0xEA }, in.readNBytes(4));
			assertEquals("exit", next());
		}
	}
}
