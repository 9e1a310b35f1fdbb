package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.privitra.EncomspChannel;
import com.privitra.RdpSessionRunner;
import com.privitra.websocket.handler.RdpHandlerTest.Client;

import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.utils.DataView;

/**
 * The channels the RDP session joins, by use: sound from xrdp's session (640x480, a session of
 * its own) to the browser, the clipboard of xrdp's session to /CLIP, and encomsp on the FreeRDP
 * shadow server's session.
 */
class RdpChannelsTest {
	@TempDir
	static Path dir;

	/** The gated handler; keeps the last one so that a test reaches its session's channels. */
	public static class Live extends RdpHandlerTest.Gated {
		static volatile Live last;

		@Override
		protected void startRunner() {
			super.startRunner();
			last = this;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		RdpHandlerTest.dir = dir;
		RdpHandlerTest.start();
		HandlerManager.register("RDPTEST", Live.class);
	}

	@AfterAll
	static void stop() {
		RdpHandlerTest.stop();
	}

	/** The display of the xrdp session (Xvnc) of the geometry. */
	static String display(String geometry) throws Exception {
		for (Path p : Files.newDirectoryStream(Path.of("/proc"), "[0-9]*")) {
			String cmd = new String(Files.readAllBytes(p.resolve("cmdline")), StandardCharsets.UTF_8).replace('\0', ' ');
			if (cmd.startsWith("Xvnc :") && cmd.contains("-geometry " + geometry + " ")) {
				return cmd.substring(6, cmd.indexOf(' ', 6));
			}
		}
		return null;
	}

	/**
	 * Plays a sound in the session: PCM written to xrdp-chansrv's audio socket as its PulseAudio
	 * sink module would (a header of code and length, 0 data, 1 close), reaches the browser as
	 * the format, waves and the end of the sound.
	 */
	@Test
	void soundOfTheSessionReachesTheBrowser() throws Exception {
		RdpHandlerTest.assumeServer(3390);
		Client c = Client.open(RdpHandlerTest.XRDP.replace("width=800&height=600", "width=640&height=480") + RdpHandlerTest.USER);
		c.text("3B");
		c.text("8D");
		assertNotNull(c.update(30), "no update of the desktop");
		Path socket = null;
		for (int i = 0; i < 50 && (socket == null || !Files.exists(socket)); i++, Thread.sleep(200)) {
			String d = display("640x480");
			socket = d == null ? null : Path.of("/run/xrdp/sockdir/xrdp_chansrv_audio_out_socket_" + d);
		}
		Assumptions.assumeTrue(socket != null && Files.exists(socket), "no audio socket of xrdp-chansrv");
		byte[] format = null;
		for (int i = 0; i < 3 && format == null; i++) { // a session already running may take a moment to join the new connection
			try (SocketChannel sink = SocketChannel.open(StandardProtocolFamily.UNIX)) {
				sink.connect(UnixDomainSocketAddress.of(socket));
				ByteBuffer b = ByteBuffer.allocate(8 + 8192).order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(0).putInt(8 + 8192);
				for (int j = 0; j < 2048; j++) {
					b.putShort((short) (j * 64)).putShort((short) (j * 64));
				}
				sink.write(b.flip());
				sink.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(8).flip());
				format = c.frame(0x20, 5);
			}
		}
		assertNotNull(format, "no audio format");
		assertEquals(1, format[2]); // PCM
		byte[] wave = c.frame(0x21, 10);
		assertNotNull(wave, "no wave");
		assertEquals(2 + 2 + 8192, wave.length);
		assertNotNull(c.frame(0x23, 10), "no end of the sound");
		c.ws.sendText("85", true);
	}

	/**
	 * encomsp is joined on the shadow server's session; its participant PDUs (which that server
	 * does not send) tell the browser when it may control and when no longer.
	 */
	@Test
	void participantFlagsTellTheBrowserWhetherItMayControl() throws Exception {
		RdpHandlerTest.assumeServer(3392);
		Live.last = null;
		Client c = Client.open("server=127.0.0.1&port=3392&binary=true&width=800&height=600&user=gwshadow&pwd=gwshadow-pw");
		c.text("3B");
		c.text("8D");
		assertNotNull(c.update(30), "no update of the desktop");
		EncomspChannel encomsp = (EncomspChannel) ((RdpSessionRunner) Live.last.getRunner()).channels.stream()
				.filter(ch -> ch instanceof EncomspChannel).findFirst().get();
		assertNotEquals(0, encomsp.channelId);
		for (int flags : new int[] { 3, 3, 1, 3 }) {
			ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			b.putShort((short) 8).putShort((short) 20).putInt(1).putInt(0).putShort((short) flags).putShort((short) 1).putShort((short) 'a');
			encomsp.process(new DataView(b.array()));
		}
		assertEquals("8C1", c.text("8C"));
		assertEquals("8C0", c.text("8C"));
		assertEquals("8C1", c.text("8C"));
		c.ws.sendText("85", true);
	}

	/** Types the line into the session's terminal as Unicode keys, then Enter. */
	static void typeLine(Client c, String line) throws Exception {
		for (char ch : line.toCharArray()) {
			c.send(new byte[] { 0x11, 0, 0, 0, (byte) ch, (byte) (ch >> 8) });
			c.send(new byte[] { 0x11, 0, 1, 0, (byte) ch, (byte) (ch >> 8) });
		}
		c.send(new byte[] { 0x10, 0, 0, 0, 0x1c, 0 });
		c.send(new byte[] { 0x10, 0, 1, 0, 0x1c, 0 });
	}

	/** /CLIP of the session until it answers the text, or its last answer after 20 s. */
	static String clip(String id, String text) throws Exception {
		String body = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !text.equals(body); Thread.sleep(300)) {
			HttpResponse<byte[]> r = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + RdpHandlerTest.port + "/CLIP?s=" + id + "&type=copy")).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, r.statusCode());
			body = new String(r.body(), StandardCharsets.UTF_8);
		}
		return body;
	}

	/** Text copied in the desktop (xclip in the session's terminal) is what /CLIP answers, in UTF-8. */
	@Test
	void copiedTextOfTheDesktopReachesClip() throws Exception {
		RdpHandlerTest.assumeServer(3390);
		Live.last = null;
		Client c = Client.open(RdpHandlerTest.XRDP + RdpHandlerTest.USER);
		c.text("8D");
		while (c.update(3) != null) {
		}
		c.send(new byte[] { 0x12, 0, 0, 0x08, 100, 0, 100, 0 }); // the pointer onto the terminal
		String id = Live.last.getSessionId();
		typeLine(c, ""); // ends what an earlier test typed into the terminal
		typeLine(c, "printf 'clip-1' | xclip -selection clipboard");
		assertEquals("text/plain;clip-1", clip(id, "text/plain;clip-1"));
		typeLine(c, "printf 'clip-2 \\303\\251' | xclip -selection clipboard");
		assertEquals("text/plain;clip-2 \u00e9", clip(id, "text/plain;clip-2 \u00e9"));
		c.ws.sendText("85", true);
	}
}
