/*
 * Starts a gateway in-process on a free local port from a config written into a temporary
 * directory, registers Gated under SSHTEST, and drives SSH sessions through WebSocket clients.
 * Client queues every whole message it gets. Its next() moves terminal frames (first byte 147)
 * into a growing transcript and hands every other message to the test, so a test waits either for
 * a message with a given prefix or for text in the terminal. Tests that need the sshd call
 * assumeSshd() first and are aborted when nothing answers. All tests share one gateway and its
 * Config singleton, so a test that changes a setting restores it in finally.
 */
package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.privitra.GatewayRuntime;
import com.privitra.RotatingFileWriter;
import com.privitra.RecordingHeader;
import com.privitra.RecordingRecord;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpTool;
import com.privitra.license.License;
import com.privitra.recording.Merger;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.ssh.SSHConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSH sessions against the sshd that .ci/start-sshd runs on 127.0.0.1:2222 (user gwtest). What
 * follows the licence gate runs through SSHTEST, a subclass whose checkLicense() answers the
 * (unlicensed) licence instead of refusing it.
 */
class SSHHandlerTest {
	/**
	 * Query shared by every session path: host, port, binary mode and an 80x24 terminal.
	 */
	static final String SSHD = "server=127.0.0.1&port=2222&binary=true&cols=80&rows=24";
	static final String USER = "gwtest", PWD = "gwtest-pw";
	@TempDir
	static Path dir;
	/**
	 * Gateway port chosen in start() and used by every client URI.
	 */
	static int port;

	/** SSHHandler behind the licence gate. */
	public static class Gated extends SSHHandler {
		/**
		 * Only this method is overridden, so once past the gate a session behaves as any
		 * SSHHandler session.
		 */
		@Override
		protected License checkLicense() {
			return License.unlicensed();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and released before the
		// gateway binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), "{}");
		Path conf = dir.resolve("gateway.conf");
		// One "key = value" per line. ssh = true enables the handler (refusedWithoutSshSetting
		// turns it off), sessionRecordParam lets the sessionRecord query parameter start a
		// recording, and csvFile and recDir are where recordingAndSessionLog looks.
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nserversFile = " + dir.resolve("servers.json")
				+ "\nusersFile = " + dir.resolve("users.json") + "\nssh = true\nsessionRecordParam = true\ncsvFile = " + dir.resolve("sessions.csv")
				+ "\nrecDir = " + dir.resolve("rec") + "\n");
		GatewayRuntime.main(new String[] { conf.toString() });
		// Registered after start, so /SSHTEST maps to Gated while /SSH keeps the licence check.
		HandlerManager.register("SSHTEST", Gated.class);
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	static void assumeSshd() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 2222), 1000);
		} catch (Exception e) {
			Assumptions.abort("no sshd on 127.0.0.1:2222 (.ci/start-sshd starts it)");
		}
	}

	/** A WebSocket client that queues the text and binary messages it gets. */
	static class Client implements WebSocket.Listener {
		/**
		 * Holds whole messages, a String for text and a byte[] for binary, added only on the last
		 * fragment.
		 */
		final BlockingQueue<Object> in = new LinkedBlockingQueue<Object>();
		/**
		 * Completed by onClose with "status reason", e.g. "1000 ..."; tests check the status
		 * prefix.
		 */
		final CompletableFuture<String> closed = new CompletableFuture<String>();
		/**
		 * text joins the fragments of the current text message; terminal is the transcript of all
		 * terminal frames and is never cleared.
		 */
		final StringBuilder text = new StringBuilder(), terminal = new StringBuilder();
		final ByteArrayOutputStream binary = new ByteArrayOutputStream();
		WebSocket ws;
		String id;

		static Client open(String path) throws Exception {
			Client c = new Client();
			// Client itself is the listener; the handshake may take at most five seconds.
			c.ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), c).get(5, TimeUnit.SECONDS);
			return c;
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				// The builder is reset after queueing so the next message starts empty.
				in.add(text.toString());
				text.setLength(0);
			}
			// The default implementation requests the next message, which keeps delivery going.
			return WebSocket.Listener.super.onText(ws, data, last);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			// Each fragment's bytes are collected in binary until the last one arrives.
			byte[] b = new byte[data.remaining()];
			data.get(b);
			binary.write(b, 0, b.length);
			if (last) {
				in.add(binary.toByteArray());
				binary.reset();
			}
			return WebSocket.Listener.super.onBinary(ws, data, last);
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
			closed.complete(status + " " + reason);
			return null;
		}

		/** The next message that the test takes; terminal output (147) is gathered aside. */
		Object next(String what) throws Exception {
			while (true) {
				// A 20-second timeout yields null, and the assertion message then shows the
				// transcript so far.
				Object m = in.poll(20, TimeUnit.SECONDS);
				assertNotNull(m, "no " + what + "; terminal: " + terminal);
				// A "terminal X" request returns once the whole transcript contains X
				// (substring(9) drops "terminal "), so a needle split over frames still matches.
				// Because the transcript is never cleared, a needle that appeared earlier matches
				// again at the next terminal frame.
				if (m instanceof byte[] && ((byte[]) m)[0] == (byte) 147) {
					terminal.append(new String((byte[]) m, 1, ((byte[]) m).length - 1, StandardCharsets.UTF_8));
					if (what.startsWith("terminal") && terminal.toString().contains(what.substring(9))) {
						return terminal.toString();
					}
				} else if (!what.startsWith("terminal")) {
					return m;
				}
			}
		}

		String text(String prefix) throws Exception {
			Object m = next("text " + prefix);
			// Fails unless the next non-terminal message is text starting with prefix; text("8D")
			// returns the whole session information.
			assertTrue(m instanceof String && ((String) m).startsWith(prefix), "expected " + prefix + ", got " + m);
			return (String) m;
		}

		/** Waits for the needle in the terminal output. */
		void expect(String needle) throws Exception {
			next("terminal " + needle);
		}

		void type(String keys) throws Exception {
			byte[] k = keys.getBytes(StandardCharsets.UTF_8);
			byte[] f = new byte[k.length + 1];
			// Keystrokes go out as one binary frame: 147, then the UTF-8 bytes, so "ls\n" becomes
			// four bytes.
			f[0] = (byte) 147;
			System.arraycopy(k, 0, f, 1, k.length);
			send(f);
		}

		void send(String s) throws Exception {
			ws.sendText(s, true).get(5, TimeUnit.SECONDS);
		}

		void send(byte[] b) throws Exception {
			ws.sendBinary(ByteBuffer.wrap(b), true).get(5, TimeUnit.SECONDS);
		}

		/** A file frame (58) for the SFTP file manager; the answer of code reply, if one is given. */
		byte[] file(int cmd, byte[] payload, int reply) throws Exception {
			// Layout: 58, the command byte, then the payload. A reply must carry 58 and the reply
			// code in its first two bytes; a negative reply sends without waiting.
			byte[] f = new byte[payload.length + 2];
			f[0] = 58;
			f[1] = (byte) cmd;
			System.arraycopy(payload, 0, f, 2, payload.length);
			send(f);
			if (reply < 0) {
				return null;
			}
			Object m = next("file reply " + reply);
			assertTrue(m instanceof byte[] && ((byte[]) m)[0] == 58 && ((byte[]) m)[1] == reply, "file reply " + reply + ": " + m);
			return (byte[]) m;
		}

		String close() throws Exception {
			// Sends the text "85" and waits up to ten seconds for the server to close.
			send("85");
			return closed.get(10, TimeUnit.SECONDS);
		}
	}

	/** A logged-in session through SSHTEST with user and password in the query. */
	static Client login(String more) throws Exception {
		// Unlike terminalSession, no prompts are answered here; the session goes straight to the
		// shell prompt.
		Client c = Client.open("/SSHTEST?" + SSHD + "&user=" + USER + "&pwd=" + PWD + more);
		c.text("3B");
		c.id = id(c.text("8D"));
		c.expect("$ ");
		// The shell turns $((6*7)) into 42, so "ready-42" shows the command ran, not just that the
		// typed text was echoed.
		c.type("echo ready-$((6*7))\n");
		c.expect("ready-42");
		return c;
	}

	@Test
	void licenceGateEndsTheSession() throws Exception {
		// Plain /SSH keeps the licence check: a 4D text carries the refusal, then the close status
		// is 1000.
		Client c = Client.open("/SSH?" + SSHD + "&user=" + USER + "&pwd=" + PWD);
		assertTrue(c.text("4D").contains("no valid licence"));
		assertTrue(c.closed.get(5, TimeUnit.SECONDS).startsWith("1000"));
	}

	@Test
	void refusedWithoutSshSetting() throws Exception {
		// Config is shared by the running gateway, so finally puts ssh back for the other tests.
		Config.getInstance().put("ssh", "false");
		try {
			Client c = Client.open("/SSHTEST?" + SSHD);
			// The close reason names the setting that is needed.
			assertTrue(c.closed.get(5, TimeUnit.SECONDS).contains("ssh = true"));
		} finally {
			Config.getInstance().put("ssh", "true");
		}
	}

	/** Job 1: login as (91) and password (93), echo, resize then stty size, close. */
	@Test
	void terminalSession() throws Exception {
		assumeSshd();
		Client c = Client.open("/SSHTEST?" + SSHD);
		c.text("3B");
		String id = id(c.text("8D"));
		// While the session is open ClientManager finds its handler by the 8D id; after close it
		// returns null.
		assertNotNull(ClientManager.getInstance().getHandler(id));
		// Without user and pwd in the query the server prompts: 5B for the user name and 5D for
		// the password, each answered with the same prefix.
		assertEquals("5Blogin as: ", c.text("5B"));
		c.send("5B" + USER);
		assertEquals("5DPassword: ", c.text("5D"));
		c.send("5D" + PWD);
		c.expect("$ ");
		c.type("echo hello-$((6*7))\n");
		c.expect("hello-42");
		// The first two tab-separated values, 100 and 30, become columns and rows; stty prints
		// "rows columns", hence "30 100".
		c.send("ED100\t30\t800\t600");
		c.type("stty size\n");
		c.expect("30 100");
		assertTrue(c.close().startsWith("1000"));
		assertNull(ClientManager.getInstance().getHandler(id));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		assumeSshd();
		Client c = Client.open("/SSHTEST?" + SSHD + "&user=" + USER + "&pwd=wrong");
		c.text("3B");
		c.text("8D");
		// Two more password prompts are answered wrongly before the 4D refusal arrives.
		for (int i = 0; i < 2; i++) {
			assertEquals("5DPassword: ", c.text("5D"));
			c.send("5Dwrong");
		}
		assertTrue(c.text("4D").contains("Access denied"));
		c.closed.get(10, TimeUnit.SECONDS);
		// No terminal frame may have arrived at all.
		assertFalse(c.terminal.length() > 0, c.terminal.toString());
		// the refused login's connection to the server is closed too
		for (int i = 0; i < 50 && connectedToSshd(); i++) {
			Thread.sleep(100);
		}
		assertFalse(connectedToSshd());
	}

	/** A connection to port 2222 (08AE) is established (01), over IPv4 or IPv6. */
	static boolean connectedToSshd() throws Exception {
		// After trim and split, field 2 is the remote address with its port in hex and field 3 the
		// state; the header line matches neither. These files exist on Linux.
		return Stream.concat(Files.readAllLines(Path.of("/proc/net/tcp")).stream(), Files.readAllLines(Path.of("/proc/net/tcp6")).stream())
				.map(l -> l.trim().split("\\s+")).anyMatch(f -> f[2].endsWith(":08AE") && f[3].equals("01"));
	}

	static byte[] utf16(String s) {
		// The file manager takes names as UTF-16LE.
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/** The session's JSON and table row: before the handshake made a config, and a user name with quotes. */
	@Test
	void sessionJson() {
		// Constructed but never connected; the empty properties map is set before toJson and
		// toJsonTableRow are called, and with cfg still null the user comes out as an empty
		// string.
		Gated h = new Gated();
		h.properties = new HashMap<String, String>();
		assertEquals("", JsonParser.parseString(h.toJson()).getAsJsonObject().get("user").getAsString());
		// Index 6 of the table row holds the user name.
		assertEquals("", JsonParser.parseString(h.toJsonTableRow()).getAsJsonArray().get(6).getAsString());
		h.cfg = new SSHConfig();
		// A quote in the name tests escaping: Gson must parse both outputs back to the same
		// string.
		h.cfg.username = "a\"b";
		assertEquals("a\"b", JsonParser.parseString(h.toJson()).getAsJsonObject().get("user").getAsString());
		assertEquals("a\"b", JsonParser.parseString(h.toJsonTableRow()).getAsJsonArray().get(6).getAsString());
	}

	/** Job 2: list, upload, download (the download stream) and delete (by the listed name) over SFTP. */
	@Test
	void sftpFiles() throws Exception {
		assumeSshd();
		Client c = login("");
		// Command 5 lists a directory; reply 5 holds JSON after the two frame bytes.
		byte[] reply = c.file(5, utf16("/"), 5);
		String list = new String(reply, 2, reply.length - 2, StandardCharsets.UTF_8);
		assertTrue(list.startsWith("{\"name\": \"Files\"") && list.contains("\"rows\":["), list);

		byte[] content = "uploaded over SFTP\n".getBytes(StandardCharsets.UTF_8);
		// The space and the plus test name encoding, since the listing gives the HttpTool-encoded
		// form; nanoTime keeps names distinct between runs.
		String file = "gw up+" + System.nanoTime() + ".txt", listed = HttpTool.encode(file);
		byte[] name = utf16(file + "\0");
		// Command 0 payload: the 32-bit little-endian size at offset 0 and the NUL-terminated name
		// from offset 20; the bytes between stay zero.
		byte[] create = new byte[20 + name.length];
		DataUtil.setLittleEndian32(create, 0, content.length);
		System.arraycopy(name, 0, create, 20, name.length);
		byte[] open = c.file(0, create, 1);
		// Reply 1 carries the new file's id at offset 2.
		int fileId = (int) DataUtil.getLittleEndian32(open, 2);
		// The server then sends a command-2 message whose 64-bit little-endian value at offset 14
		// equals the file length.
		Object req = c.next("read request");
		assertEquals(2, ((byte[]) req)[1]);
		assertEquals(content.length, DataUtil.getLittleEndian64((byte[]) req, 14));
		// Command 3 payload: file id at offset 0, data length at offset 12, data from offset 20;
		// the test then waits for reply 4.
		byte[] chunk = new byte[20 + content.length];
		DataUtil.setLittleEndian32(chunk, 0, fileId);
		DataUtil.setLittleEndian32(chunk, 12, content.length);
		System.arraycopy(content, 0, chunk, 20, content.length);
		c.file(3, chunk, 4);

		// "." lists the current directory, which the download path below takes to be /home/gwtest.
		reply = c.file(5, utf16("."), 5);
		// Each listing row is an array that starts with the name, the extension and the size.
		assertTrue(new String(reply, StandardCharsets.UTF_8).contains("[\"" + listed + "\",\"txt\"," + content.length + ","));
		ByteArrayOutputStream down = new ByteArrayOutputStream();
		assertTrue(ClientManager.getInstance().getHandler(c.id).getFileStream(down, "/home/gwtest/" + file));
		assertEquals(new String(content, StandardCharsets.UTF_8), down.toString(StandardCharsets.UTF_8));

		// No reply is awaited; the next listing shows whether the file is gone.
		c.file(6, utf16(listed), -1); // deleted by the name the listing gave
		reply = c.file(5, utf16("."), 5);
		assertFalse(new String(reply, StandardCharsets.UTF_8).contains(listed));
		c.close();
	}

	/** The session id of the session information (8D). */
	static String id(String info) {
		// The end is the first "," in the whole text, so this works only when nothing before the
		// id holds that pair; "8D{"id":"ab12","x":1}" gives ab12.
		return info.substring(info.indexOf("\"id\":\"") + 6, info.indexOf("\",\""));
	}

	/** Job 3: the recording (read by Merger) and a session log line per event. */
	@Test
	void recordingAndSessionLog() throws Exception {
		assumeSshd();
		// This parameter is honoured because the config sets sessionRecordParam = true.
		Client c = login("&sessionRecord=1");
		c.type("echo recorded\n");
		c.expect("recorded\r\n");
		// Gives the handler time to record the output before the session ends.
		Thread.sleep(200);
		c.close();

		Path rec;
		try (Stream<Path> files = Files.list(dir.resolve("rec"))) {
			// Only this test asks for a recording, so the first .sshv file is its own.
			rec = files.filter(p -> p.toString().endsWith(".sshv")).findFirst().orElseThrow();
		}
		RecordingHeader header = new RecordingHeader();
		List<RecordingRecord> records = new ArrayList<RecordingRecord>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(rec.toFile()))) {
			header.read(in);
			// A fresh record per read; a record whose data stays null ends the loop.
			for (RecordingRecord r = new RecordingRecord(); ; r = new RecordingRecord()) {
				r.read(in);
				if (r.data == null) break;
				records.add(r);
			}
		}
		assertEquals("SSHV", header.tag);
		assertEquals(13, header.color);
		StringBuilder out = new StringBuilder(), typed = new StringBuilder();
		for (RecordingRecord r : records) {
			// Payload starts at offset 2; byte 0 equal to 71 marks typed input, anything else
			// output.
			String s = new String(r.data, 2, r.size - 2, StandardCharsets.UTF_8);
			(r.data[0] == 71 ? typed : out).append(s);
			assertTrue(r.time <= header.duration);
		}
		assertTrue(typed.toString().contains("echo recorded\n"), typed.toString());
		assertTrue(out.toString().contains("recorded\r\n"), out.toString());
		// Merger.fix returns false when the header needs no change.
		assertFalse(Merger.fix(Files.readAllBytes(rec)), "the duration in the header fits its records");

		// The writer for sessions.csv puts its lines in numbered files, here sessions.0.csv.
		String csv = Files.readString(dir.resolve("sessions.0.csv"));
		// The session id is the last dash-separated word of the file name: "x-ab12.sshv" gives
		// ab12.
		String sid = rec.getFileName().toString().replaceAll(".*-(\\w+)\\.sshv", "$1");
		for (String action : new String[] { "CONNECT", "LOGIN", "DISCONNECT" }) {
			assertTrue(csv.contains("," + action + "," + sid + ",SSH,127.0.0.1,2222,gwtest,127.0.0.1\n"), csv);
		}
	}

	/** The session log opens beside its base name and other names of its prefix, and goes on in its latest file. */
	@Test
	void sessionLogBesideOtherFiles() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
		// Three files share the base name; s.3.csv has the highest number.
		for (String f : new String[] { "s.csv", "s.old.csv", "s.3.csv" }) {
			Files.writeString(logs.resolve(f), "x\n");
		}
		// The writer goes on in s.3.csv, appending after its existing "x\n" instead of starting a
		// new file.
		RotatingFileWriter w = new RotatingFileWriter(logs.resolve("s.csv"), 100);
		w.write(new byte[] { 'y' }, 1);
		// Closing flushes the byte before the file is read.
		w.outputStream.close();
		assertEquals("x\ny", Files.readString(logs.resolve("s.3.csv")));
	}
}
