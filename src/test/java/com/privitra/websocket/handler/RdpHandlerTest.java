package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.CredSspAuthenticator;
import com.privitra.GatewayRuntime;
import com.privitra.ServerAddress;
import com.privitra.license.License;
import com.privitra.recording.Merger;
import com.privitra.tools.DataUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RDP sessions against the xrdp that .ci/start-xrdp runs on 127.0.0.1:3390 (user gwrdp; 3391
 * takes TLS only). What follows the licence gate runs through RDPTEST, a subclass whose
 * checkLicense() answers the (unlicensed) licence instead of refusing it.
 */
class RdpHandlerTest {
	static final String XRDP = "server=127.0.0.1&port=3390&binary=true&width=800&height=600";
	static final String USER = "&user=gwrdp&pwd=gwrdp-pw";
	@TempDir
	static Path dir;
	static int port;

	/** RdpHandler behind the licence gate. */
	public static class Gated extends RdpHandler {
		@Override
		protected License checkLicense() {
			return License.unlicensed();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), "{}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nserversFile = " + dir.resolve("servers.json")
				+ "\nusersFile = " + dir.resolve("users.json") + "\nsessionRecordParam = true\nrecDir = " + dir.resolve("rec") + "\nrecDirPlay = true\n");
		GatewayRuntime.main(new String[] { conf.toString() });
		HandlerManager.register("RDPTEST", Gated.class);
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	static void assumeServer(int p) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", p), 1000);
		} catch (Exception e) {
			Assumptions.abort("no RDP server on 127.0.0.1:" + p + " (.ci/start-xrdp starts it)");
		}
	}

	/** A WebSocket client that queues the text and binary messages it gets. */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<Object> in = new LinkedBlockingQueue<Object>();
		final CompletableFuture<String> closed = new CompletableFuture<String>();
		final StringBuilder text = new StringBuilder();
		ByteBuffer binary = ByteBuffer.allocate(1 << 22);
		WebSocket ws;

		static Client open(String query) throws Exception {
			Client c = new Client();
			c.ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/RDPTEST?" + query), c).get(5, TimeUnit.SECONDS);
			return c;
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				in.add(text.toString());
				text.setLength(0);
			}
			return WebSocket.Listener.super.onText(ws, data, last);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			binary.put(data);
			if (last) {
				byte[] b = new byte[binary.position()];
				binary.flip().get(b);
				binary.clear();
				in.add(b);
			}
			return WebSocket.Listener.super.onBinary(ws, data, last);
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
			closed.complete(status + " " + reason);
			return null;
		}

		/** The next text message starting with prefix; other messages before it are skipped. */
		String text(String prefix) throws Exception {
			while (true) {
				Object m = in.poll(30, TimeUnit.SECONDS);
				assertNotNull(m, "no " + prefix);
				if (m instanceof String && ((String) m).startsWith(prefix)) {
					return (String) m;
				}
			}
		}

		/** The next binary frame of the type (little-endian 16 bits); others are skipped. */
		byte[] frame(int type, long seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000;
			while (System.currentTimeMillis() < end) {
				Object m = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (m instanceof byte[] && DataUtil.getLittleEndian16((byte[]) m, 0) == type) {
					return (byte[]) m;
				}
			}
			return null;
		}

		/** The next update frame (fast-path 1 or slow-path 2) within the time. */
		byte[] update(long seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000;
			for (Object m; (m = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (m instanceof byte[] && (((byte[]) m)[0] == 1 || ((byte[]) m)[0] == 2)) {
					return (byte[]) m;
				}
			}
			return null;
		}

		void send(byte[] b) throws Exception {
			ws.sendBinary(ByteBuffer.wrap(b), true).get(5, TimeUnit.SECONDS);
		}
	}

	/** Drains the updates until the desktop is quiet, then types with the pointer on the terminal. */
	static void typeInto(Client c) throws Exception {
		while (c.update(3) != null) {
		}
		c.send(new byte[] { 0x12, 0, 0, 0x08, 100, 0, 100, 0 }); // the pointer onto the terminal
		while (c.update(2) != null) {
		}
		c.send(new byte[] { 0x10, 0, 0, 0, 0x1e, 0, 'a' }); // a, with its name
		c.send(new byte[] { 0x10, 0, 1, 0, 0x1e, 0, 'a' });
		c.send(new byte[] { 0x11, 0, 0, 0, 'b', 0 }); // b as a Unicode key
		c.send(new byte[] { 0x11, 0, 1, 0, 'b', 0 });
		byte[] u;
		do {
			u = c.update(10);
			assertNotNull(u, "the screen did not change after typing");
		} while (!(u[0] == 1 && (u[2] & 0xf) == 1 || u[0] == 2 && u[2] == 2 && u[6] == 1)); // a bitmap update
	}

	/** The job: a desktop over TLS, typed into and recorded; Merger and /PLAYSRT read the recording. */
	@Test
	void desktopSessionWithTls() throws Exception {
		assumeServer(3390);
		Client c = Client.open(XRDP + USER + "&useCredSSP=0&sessionRecord=1");
		c.text("3B");
		byte[] bitmapCapability = c.frame(3, 30);
		assertNotNull(bitmapCapability, "no capability set");
		assertNotNull(c.update(30), "no update of the desktop");
		typeInto(c);
		c.ws.sendText("85", true);
		assertTrue(c.closed.get(10, TimeUnit.SECONDS).startsWith("1000"));

		Thread.sleep(500);
		Path rec;
		try (Stream<Path> files = Files.list(dir.resolve("rec"))) {
			rec = files.filter(f -> f.toString().endsWith(".rdpv")).findFirst().orElseThrow();
		}
		assertEquals("RDPV", new String(Files.readAllBytes(rec), 0, 4, StandardCharsets.US_ASCII));
		assertFalse(Merger.fix(Files.readAllBytes(rec)), "the duration in the header fits its records");
		HttpResponse<String> r = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + port + "/PLAYSRT?f=" + rec.getFileName())).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(r.body().contains("<article>ab</article>"), r.body());
	}

	/** Standard RDP Security: the RC4-sealed session runs the same way; a resize connects again with the new size. */
	@Test
	void desktopSessionWithStandardSecurityResized() throws Exception {
		assumeServer(3390);
		Client c = Client.open(XRDP + USER + "&security=rdp");
		c.text("8D");
		assertNotNull(c.update(30), "no update of the desktop");
		typeInto(c);
		c.ws.sendText("ED100\t30\t1024\t768", true);
		byte[] cap;
		do {
			cap = c.frame(3, 30);
			assertNotNull(cap, "no capability set after the resize");
		} while (DataUtil.getLittleEndian16(cap, 2) != 2); // the bitmap capability set
		assertEquals(1024, DataUtil.getLittleEndian16(cap, 14));
		assertEquals(768, DataUtil.getLittleEndian16(cap, 16));
		assertNotNull(c.update(30), "no update after the resize");
	}

	/** NLA (CredSSP with NTLM) with the shadow server: its screen's updates come. */
	@Test
	void desktopSessionWithNla() throws Exception {
		assumeServer(3392);
		Client c = Client.open("server=127.0.0.1&port=3392&binary=true&width=800&height=600&user=gwshadow&pwd=gwshadow-pw");
		c.text("8D");
		assertNotNull(c.update(30), "no update of the shadowed screen");
	}

	/** Each refusal reaches the browser as a message, then the session closes. */
	@Test
	void refusals() throws Exception {
		assumeServer(3391);
		assertRefused(XRDP.replace("3390", "3391") + USER + "&security=rdp", "Enhanced RDP Security");
		assertRefused(XRDP.replace("3390", "3399") + USER, "Connection refused");
		assertRefused(XRDP + "&user=gwrdp&pwd=wrong", "The server ended the connection.");
		assertRefused(XRDP + USER.replace("-pw", "") + "&useCredSSP=3", "NLA is enforced.");
		assumeServer(3392);
		assertRefused("server=127.0.0.1&port=3392&binary=true&user=gwshadow&pwd=wrong", "\"code\":107");
	}

	static void assertRefused(String query, String text) throws Exception {
		Client c = Client.open(query);
		String m = c.text("4D");
		assertTrue(m.contains(text), m);
		assertTrue(c.closed.get(30, TimeUnit.SECONDS).startsWith("1000"));
	}

	/**
	 * A server that refuses is passed over for the next one; with load balancing (here picking the
	 * last server) the server connected is the one answered.
	 */
	@Test
	void connectFailsOverToTheNextServer() throws Exception {
		try (ServerSocket up = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()); ServerSocket down = new ServerSocket(0)) {
			down.close();
			ServerAddress[] servers = { new ServerAddress("127.0.0.1", down.getLocalPort()), new ServerAddress("127.0.0.1", up.getLocalPort()) };
			CredSspAuthenticator t = new CredSspAuthenticator(false, null, "gw");
			assertEquals(up.getLocalPort(), t.connect(servers, null, null).port);
			t.close();
			t = new CredSspAuthenticator(true, null, "gw");
			Field random = CredSspAuthenticator.class.getDeclaredField("random");
			random.setAccessible(true);
			random.set(null, new Random() {
				@Override
				public int nextInt(int bound) {
					return bound - 1;
				}
			});
			assertEquals(up.getLocalPort(), t.connect(servers, null, null).port);
			assertEquals(up.getLocalPort(), t.socket.getPort());
			t.close();
			random.set(null, new Random());
		}
	}

	/** A TPKT packet of the client, read whole. */
	static void tpkt(DataInputStream in) throws Exception {
		byte[] head = new byte[4];
		in.readFully(head);
		in.readFully(new byte[DataUtil.getBigEndian16(head, 2) - 4]);
	}

	/** An X.224 data PDU of the MCS bytes. */
	static void send(OutputStream out, int... mcs) throws Exception {
		byte[] b = new byte[7 + mcs.length];
		b[0] = 3;
		b[2] = (byte) (b.length >> 8);
		b[3] = (byte) b.length;
		b[4] = 2;
		b[5] = (byte) 0xf0;
		b[6] = (byte) 0x80;
		for (int i = 0; i < mcs.length; i++) {
			b[7 + i] = (byte) mcs[i];
		}
		out.write(b);
	}

	/**
	 * A server without encryption that goes as far as licensing, then sends a share data PDU (its
	 * pduType2 and body on the I/O channel) and ends the connection.
	 */
	static ServerSocket serverSending(int type, int... body) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				tpkt(in);
				out.write(new byte[] { 3, 0, 0, 19, 14, (byte) 0xd0, 0, 0, 0x12, 0x34, 0, 2, 0, 8, 0, 0, 0, 0, 0 }); // standard security
				tpkt(in);
				send(out, 0x7f, 0x66, 35, 0x0a, 1, 0, 2, 1, 0, 0x30, 0, 4, 25, 'M', 'c', 'D', 'n', 20,
						2, 0x0c, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0x0c, 8, 0, 0xeb, 3, 0, 0); // no encryption, I/O channel 1003
				tpkt(in);
				tpkt(in);
				send(out, 0x2e, 0, 0, 6); // user 1007
				for (int channel : new int[] { 1007, 1003 }) {
					tpkt(in);
					send(out, 0x3e, 0, 0, 6, channel >> 8, channel & 0xff, channel >> 8, channel & 0xff);
				}
				tpkt(in); // Client Info
				send(out, 0x68, 0, 6, 3, 0xeb, 0x70, 8, 0x80, 0, 0, 0, 0xff, 3, 16, 0); // licence: valid client
				int[] pdu = new int[7 + 18 + body.length];
				System.arraycopy(new int[] { 0x68, 0, 6, 3, 0xeb, 0x70, 18 + body.length, 18 + body.length, 0, 0x17, 0, 0xea, 3, 0, 0, 0, 0,
						0, 1, 0, 0, type, 0, 0, 0 }, 0, pdu, 0, 25);
				System.arraycopy(body, 0, pdu, 25, body.length);
				send(out, pdu);
				send(out, 0x21, 0x80); // Disconnect Provider Ultimatum
				in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return server;
	}

	/** A server's Set Error Info and logon error reach the browser as their messages. */
	@Test
	void serverErrors() throws Exception {
		try (ServerSocket s = serverSending(47, 9, 0, 0, 0)) {
			assertRefused("server=127.0.0.1&port=" + s.getLocalPort() + "&user=u&pwd=p", "The user may not log on to the server.");
		}
		try (ServerSocket s = serverSending(38, 3, 0, 0, 0, 18, 0, 2, 0, 0, 0, 8, 0, 0, 0, 0xfd, 0xff, 0xff, 0xff, 0, 0, 0, 0)) {
			assertRefused("server=127.0.0.1&port=" + s.getLocalPort() + "&user=u&pwd=p", "unknown user name or bad password");
		}
	}
}
