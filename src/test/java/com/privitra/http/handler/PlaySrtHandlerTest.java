/*
 * Starts a gateway that serves recordings from its www root and, with recDirPlay, from recDir. The
 * tests write small recordings and read back the keyboard timeline that /PLAYSRT renders as HTML.
 * The ENTRY pattern pulls each timeline entry out of the page, and entries turns them into "number
 * seekTime | times | text" strings, so each test compares a whole timeline in one assertEquals.
 * The error test also checks through /proc/self/fd that a file the handler failed to read is not
 * still held open.
 */
package com.privitra.http.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;
import com.privitra.RecordingHeader;
import com.privitra.RecordingRecord;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GET /PLAYSRT?f= against recordings written here with RecordingHeader/RecordingRecord: records
 * 70/71 as an SSH session writes them (in recDir) and 67 to 69 (in the www root); entries end
 * after 1000 ms of pause.
 */
class PlaySrtHandlerTest {
	@TempDir
	static Path dir;
	static int port;
	/**
	 * Groups: 1 is the entry number, 2 the seekTime in ms from the link, 3 the time range text, 4
	 * the typed text. The lazy .*? keeps each match inside one article.
	 */
	static final Pattern ENTRY = Pattern.compile("subtitle-number'>(\\d+)</div>\\s*<a class='timestamp'[^>]*seekTime=(\\d+)\"\\)'>([^<]*)</a>\\s*<article>(.*?)</article>");

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(dir.resolve("rec"));
		Files.createDirectories(dir.resolve("www"));
		Path conf = dir.resolve("gateway.conf");
		// recDir and www are separate folders so the tests can show that a file is found in either
		// one.
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir.resolve("www") + "\nrecDir = " + dir.resolve("rec")
				+ "\nrecDirPlay = true\nrecordingIndexingInterval = 1000\n");
		GatewayRuntime.main(new String[] { conf.toString() });
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	/** A recording: the header, then records of {time, type, payload}. */
	static void write(Path file, String tag, Object... records) throws Exception {
		// The header is written before the records; try-with-resources closes the stream even when
		// a write fails.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
			RecordingHeader h = new RecordingHeader();
			h.tag = tag;
			h.startTime = 1_700_000_000_000L;
			h.write(out);
			// records arrives as flat triples (time, type, payload); 100, 71, b("l") means type 71
			// at 100 ms.
			for (int i = 0; i < records.length; i += 3) {
				byte[] p = (byte[]) records[i + 2];
				RecordingRecord r = new RecordingRecord();
				r.time = (Integer) records[i];
				// size counts the two type bytes too, so a one-byte "l" gives size 3.
				r.size = p.length + 2;
				// The type goes first as a little-endian 16-bit value, followed by the payload.
				r.data = ByteBuffer.allocate(r.size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (int) (Integer) records[i + 1]).put(p).array();
				r.write(out);
			}
		}
	}

	/**
	 * Writes each int as 4 little-endian bytes, so le(1, 'b') gives 8 bytes.
	 */
	static byte[] le(int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i : v) b.putInt(i);
		return b.array();
	}

	/** A key name record (68): state (0 pressed) and the name. */
	static byte[] key(int state, String name) {
		// The buffer is sized by name.length(), which matches the UTF-8 byte count only for ASCII
		// names like those used here.
		return ByteBuffer.allocate(4 + name.length()).put(le(state)).put(name.getBytes(StandardCharsets.UTF_8)).array();
	}

	static byte[] b(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static java.net.http.HttpResponse<String> get(String f) throws Exception {
		// f goes into the URL exactly as given, so callers must percent-encode it, as with
		// "..%2F".
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/PLAYSRT?f=" + f)).build(),
				BodyHandlers.ofString());
	}

	/** The entries of a timeline: "number seekTime | times | text". */
	static List<String> entries(String f) throws Exception {
		java.net.http.HttpResponse<String> r = get(f);
		assertEquals(200, r.statusCode());
		// The reply is streamed with chunked encoding and must be a complete page ending in
		// </html>.
		assertEquals("chunked", r.headers().firstValue("Transfer-Encoding").orElse(""));
		assertTrue(r.body().contains("Keyboard Input Timeline for:") && r.body().endsWith("</html>"), r.body());
		List<String> list = new ArrayList<String>();
		Matcher m = ENTRY.matcher(r.body());
		while (m.find()) {
			// Each entry's link must point to playeremote.html for the same file; &amp; is the
			// HTML-escaped &.
			assertTrue(m.group(0).contains("playeremote.html?file=" + f + "&amp;seekTime="), m.group(0));
			list.add(m.group(1) + " " + m.group(2) + " | " + m.group(3) + " | " + m.group(4));
		}
		return list;
	}

	/** The job: an SSH recording's typed input (71) between its output (1), split by ESC sequences and pauses. */
	@Test
	void timelineOfSshRecording() throws Exception {
		// The expected result has no entry text for output records (type 1), the up-arrow escape
		// at 1000 ms or the carriage returns, and pwd starts a new entry after the 1500 ms gap.
		write(dir.resolve("rec/s.sshv"), "SSHV", 50, 1, b("$ "), 100, 71, b("l"), 200, 71, b("s"), 300, 71, b("\r"), 400, 1, b("a.txt\r\n"),
				1000, 71, b("\u001b[A"), 2500, 71, b("p"), 2600, 71, b("w"), 2700, 71, b("d"), 2800, 71, b("\r"));
		assertEquals(List.of("0 100 | 00:00:00,100 --> 00:00:01,000 | ls", "1 2500 | 00:00:02,500 --> 00:00:02,700 | pwd"), entries("s.sshv"));
	}

	/** Unicode keys (67), key names (68) with a ctrl span and Enter, keysyms (69); the file is found in the www root. */
	@Test
	void recordTypes() throws Exception {
		// Type 67 holds code points, so 'h', 0xE9 and 0x20AC join into "hé€" and 13 shows as an
		// escaped code. Type 68 with state 0 then 1 forms the ControlLeft span. Type 69 holds
		// (state, keysym) pairs, where the released 'b' adds nothing.
		write(dir.resolve("www/k.rec"), "RDPV", 0, 67, le('h'), 100, 67, le(0xE9), 200, 67, le(0x20AC), 3000, 67, le('x'), 3100, 67, le(13),
				3200, 68, key(0, "ControlLeft"), 3300, 68, key(0, "c"), 3400, 68, key(1, "ControlLeft"), 4000, 68, key(0, "a"), 4100, 68, key(0, "Enter"),
				5000, 69, le(1, 'b'), 5050, 69, le(0, 'b'), 5100, 69, le(1, 0x10020AC), 5200, 69, le(1, 0xFFBE), 5300, 69, le(1, 0x12345678),
				5400, 69, le(1, 0xFF0D));
		assertEquals(List.of("0 0 | 00:00:00,000 --> 00:00:00,200 | hé€", "1 3000 | 00:00:03,000 --> 00:00:03,100 | x",
				"2 3100 | 00:00:03,100 --> 00:00:03,200 | &lt;0x0000000d&gt;", "3 3200 | 00:00:03,200 --> 00:00:03,400 | [ControlLeft]c[/ControlLeft]",
				"4 4000 | 00:00:04,000 --> 00:00:04,100 | a[Enter]", "5 5000 | 00:00:05,000 --> 00:00:05,200 | b€",
				"6 5200 | 00:00:05,200 --> 00:00:05,300 | [F1]", "7 5300 | 00:00:05,300 --> 00:00:05,400 | {0x12345678}[Enter]"), entries("k.rec"));
	}

	/** A missing file, one shorter than the header and a name leaving its folder answer the handler's error. */
	@Test
	void errors() throws Exception {
		// 10 bytes, shorter than the header.
		Files.write(dir.resolve("rec/short.sshv"), new byte[10]);
		// out.sshv lies in the temp root, outside rec and www, and can be reached only through
		// "..%2F".
		write(dir.resolve("out.sshv"), "SSHV", 100, 71, b("l"));
		for (String f : new String[] { "none.sshv", "short.sshv", "..%2Fout.sshv" }) {
			java.net.http.HttpResponse<String> r = get(f);
			assertEquals(500, r.statusCode(), f);
			// The message quotes the decoded name and is the same for all three cases.
			assertEquals("Could not find the file: " + f.replace("%2F", "/"), r.body());
		}
		// Linux only: each entry in /proc/self/fd is a link to a file the process has open, so a
		// link ending in short.sshv means the failed read left that file open.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					assertTrue(!Files.readSymbolicLink(fd).endsWith("short.sshv"), "short.sshv is still open");
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
	}
}
