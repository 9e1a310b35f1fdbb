package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.DeviceRedirectionChannel;
import com.privitra.GatewayRuntime;
import com.privitra.gateway.Config;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.RdpHandlerTest.Client;
import com.privitra.websocket.handler.RdpHandlerTest.Gated;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.mcs.ChannelCapture;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * Device redirection: the drive, uploads and downloads against xrdp's session (.ci/start-xrdp);
 * printing, the smart card and the drive's requests through the rdpdr channel the session builds,
 * fed with the server's PDUs (MS-RDPEFS, MS-RDPEPC, MS-RDPESC).
 */
class RdpDeviceTest {
	@TempDir
	static Path dir;
	static Path work;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			RdpHandlerTest.port = SSHHandlerTest.port = s.getLocalPort();
		}
		work = Files.createDirectories(dir.resolve("work"));
		Files.writeString(dir.resolve("users.json"), "{}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "port = " + RdpHandlerTest.port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nworkDir = " + work
				+ "\nserversFile = " + dir.resolve("servers.json") + "\nusersFile = " + dir.resolve("users.json") + "\ncsvFile =\n");
		GatewayRuntime.main(new String[] { conf.toString() });
		HandlerManager.register("RDPTEST", Gated.class);
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	/** A session built as RdpHandler builds it, its rdpdr channel past logon, without a server. */
	static class Session {
		final Gated h = new Gated();
		final BlockingQueue<Object> browser = new LinkedBlockingQueue<Object>();
		final DeviceRedirectionChannel rdpdr;
		final BlockingQueue<byte[]> sent;
		final List<byte[]> devices = new ArrayList<byte[]>();

		Session(String user) throws Exception {
			h.out = new OutputInterface() {
				public boolean supportBinary() {
					return true;
				}

				public void send(String text) {
					browser.add(text);
				}

				public void send(byte[] data, int offset, int length) {
					browser.add(Arrays.copyOfRange(data, offset, offset + length));
				}

				public void close(int code, String reason) {
				}
			};
			h.cfg = new RdpConfig();
			h.cfg.username = user;
			h.cfg.hostname = "gw";
			h.properties = new HashMap<String, String>();
			h.properties.put("printer", "1");
			h.properties.put("smartcard", "1");
			rdpdr = h.deviceChannel();
			sent = ChannelCapture.capture(rdpdr);
			rdpdr.process(pdu(0x496E, v -> { // server announce, version 1.13
				v.setLittleEndian16(1);
				v.setLittleEndian16(13);
				v.setLittleEndian32(7);
			}));
			rdpdr.process(pdu(0x4343, v -> v.setLittleEndian32(7))); // client id confirm
			rdpdr.process(pdu(0x554C, v -> {
			})); // user logged on
			for (byte[] m; (m = sent.poll()) != null;) {
				if (DataUtil.getLittleEndian16(m, 2) == 0x4441) {
					devices.add(m);
				}
			}
		}

		/** An IRP (device I/O request) and its completion: status at 12, then the reply's data. */
		byte[] irp(int device, int file, int major, int minor, Consumer<DataView> body) throws Exception {
			rdpdr.process(pdu(0x4952, v -> {
				v.setLittleEndian32(device);
				v.setLittleEndian32(file);
				v.setLittleEndian32(99);
				v.setLittleEndian32(major);
				v.setLittleEndian32(minor);
				body.accept(v);
			}));
			return sent.poll(1, TimeUnit.SECONDS);
		}

		int create(String path, int disposition, int options) throws Exception {
			byte[] r = irp(2, 0, 0, 0, v -> {
				v.setLittleEndian32(0x12019f);
				v.skipPosition(8);
				v.setLittleEndian32(0);
				v.setLittleEndian32(7);
				v.setLittleEndian32(disposition);
				v.setLittleEndian32(options);
				byte[] p = (path + "\0").getBytes(StandardCharsets.UTF_16LE);
				v.setLittleEndian32(p.length);
				v.setBytes(p);
			});
			int status = (int) DataUtil.getLittleEndian32(r, 12);
			return status != 0 ? status : -(int) DataUtil.getLittleEndian32(r, 16);
		}

		int setInfo(int file, int infoClass, Consumer<DataView> data) throws Exception {
			return (int) DataUtil.getLittleEndian32(irp(2, file, 6, 0, v -> {
				v.setLittleEndian32(infoClass);
				v.setLittleEndian32(0);
				v.skipPosition(24);
				data.accept(v);
			}), 12);
		}

		int close(int file) throws Exception {
			return (int) DataUtil.getLittleEndian32(irp(2, file, 2, 0, v -> v.skipPosition(32)), 12);
		}

		byte[] rw(int device, int file, int major, long offset, byte[] data, int length) throws Exception {
			return irp(device, file, major, 0, v -> {
				v.setLittleEndian32(data == null ? length : data.length);
				v.setLittleEndian64(offset);
				v.skipPosition(20);
				if (data != null) {
					v.setBytes(data);
				}
			});
		}

		/** The names a directory query lists (FileBothDirectoryInformation), the pattern first. */
		List<String> list(int file, String pattern) throws Exception {
			List<String> names = new ArrayList<String>();
			for (boolean first = true;; first = false) {
				boolean initial = first;
				byte[] r = irp(2, file, 12, 1, v -> {
					v.setLittleEndian32(3);
					v.setByte(initial ? 1 : 0);
					byte[] p = (pattern + "\0").getBytes(StandardCharsets.UTF_16LE);
					v.setLittleEndian32(initial ? p.length : 0);
					v.skipPosition(23);
					if (initial) {
						v.setBytes(p);
					}
				});
				if (DataUtil.getLittleEndian32(r, 12) != 0) {
					return names;
				}
				int len = (int) DataUtil.getLittleEndian32(r, 20 + 60);
				names.add(new String(r, 20 + 94, len, StandardCharsets.UTF_16LE));
			}
		}

		Path root() {
			return h.root;
		}

		/** A file frame of the browser (58 as LE16, code, payload); the file replies it brought (code at 2). */
		List<byte[]> file(int code, byte[] payload) throws Exception {
			byte[] f = new byte[3 + payload.length];
			f[0] = 58;
			f[2] = (byte) code;
			System.arraycopy(payload, 0, f, 3, payload.length);
			h.onBinaryReceived(f);
			List<byte[]> replies = new ArrayList<byte[]>();
			for (Object m; (m = browser.poll()) != null;) {
				if (m instanceof byte[]) {
					replies.add((byte[]) m);
				}
			}
			return replies;
		}
	}

	static DataView pdu(int packetId, Consumer<DataView> body) {
		DataView v = new DataView(256);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(packetId);
		body.accept(v);
		v.markEnd();
		v.setPosition(0);
		return v;
	}

	static byte[] pdf(int pages) throws Exception {
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages; i++) {
				d.addPage(new PDPage());
			}
			d.save(b);
			return b.toByteArray();
		}
	}

	/**
	 * Job 1 against xrdp: the drive is announced and accepted, the session lists and reads a file of
	 * the user's folder (where its FUSE mount runs), an upload lands there, a download comes back
	 * whole, and a name leaving the folder is refused.
	 */
	@Test
	void driveUploadAndDownload() throws Exception {
		RdpHandlerTest.assumeServer(3390);
		BlockingQueue<String> attached = new LinkedBlockingQueue<String>();
		Logger log = Logger.getLogger(DeviceRedirectionChannel.class.getName());
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				attached.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		log.addHandler(h);
		Client c = Client.open(RdpHandlerTest.XRDP.replace("800", "720").replace("600", "560") + RdpHandlerTest.USER + "&diskAction=2");
		c.text("3B");
		String id = c.text("8D").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		String result = attached.poll(30, TimeUnit.SECONDS);
		log.removeHandler(h);
		assertTrue(result != null && result.contains("name:FILES type:8") && result.endsWith("result:0"), "drive not accepted: " + result);

		Path root = work.resolve("gwrdp");
		Files.writeString(root.resolve("from-gateway.txt"), "read by the session");
		Process p = new ProcessBuilder("su", "gwrdp", "-s", "/bin/sh", "-c",
				"for i in 1 2 3 4 5 6 7 8 9 10; do [ -e ~/thinclient_drives/FILES ] && break; sleep 1; done;"
				+ " [ -e ~/thinclient_drives/FILES ] || echo no FUSE; ls ~/thinclient_drives/FILES && cat ~/thinclient_drives/FILES/from-gateway.txt")
				.redirectErrorStream(true).start();
		String seen = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		if (!seen.startsWith("no FUSE") && "root".equals(System.getProperty("user.name"))) { // where this session mounted the drives (one session of the user can)
			assertTrue(seen.contains("from-gateway.txt") && seen.endsWith("read by the session"), seen);
		}

		byte[] content = "uploaded through the browser".getBytes(StandardCharsets.UTF_8);
		byte[] name = "up.txt\0".getBytes(StandardCharsets.UTF_16LE);
		DataView create = new DataView(64);
		create.setLittleEndian16(58);
		create.setByte(0);
		create.setLittleEndian32(content.length);
		create.skipPosition(16);
		create.setBytes(name);
		create.markEnd();
		c.send(create.copyToByteArray());
		byte[] req = c.frame(58, 10);
		while (req[2] != 2) {
			req = c.frame(58, 10);
		}
		DataView data = new DataView(64);
		data.setLittleEndian16(58);
		data.setByte(3);
		data.setBytes(req, 3, 4);
		data.setLittleEndian64(0);
		data.setLittleEndian64(content.length);
		data.setBytes(content);
		data.markEnd();
		c.send(data.copyToByteArray());
		assertEquals(4, c.frame(58, 10)[2]);
		assertArrayEquals(content, Files.readAllBytes(root.resolve("up.txt")));

		String q = "/DOWNLOAD?s=" + id + "&f=";
		assertEquals("uploaded through the browser", ClipDownloadTest.get(q + "up.txt", null).body());
		assertEquals(404, ClipDownloadTest.get(q + "%2E%2E%2Fgateway.conf", null).statusCode());
		assertTrue(c.text("4D").contains("Downloading is not allowed"));
		c.ws.sendText("85", true);
	}

	/** Job 2: two print jobs written as PDFs, merged into one, and the browser told its name. */
	@Test
	void printJobsMergedIntoOnePdf() throws Exception {
		Session s = new Session("gwprint");
		int printer = printer(s);
		for (int pages = 1; pages <= 2; pages++) {
			job(s, printer, pages);
		}
		assertEquals(3, merged(s));
	}

	/** A job printed just after a merge joins its output; a job open when the channel closes reports nothing. */
	@Test
	void printJobAfterAMergeAndClose() throws Exception {
		Session s = new Session("gwprint2");
		int printer = printer(s);
		job(s, printer, 1);
		job(s, printer, 2);
		for (int i = 0; i < 6000 && Arrays.stream(s.root().toFile().list()).noneMatch(n -> n.startsWith("print-")); i++) {
			Thread.sleep(5);
		}
		job(s, printer, 3);
		assertEquals(6, merged(s));
		job(s, printer, 0);
		s.rdpdr.close();
		Object m = s.browser.poll(6, TimeUnit.SECONDS);
		assertEquals(null, m, String.valueOf(m));
	}

	/** The printer's device id; the drive and the printer are announced. */
	static int printer(Session s) {
		byte[] list = s.devices.get(1);
		assertEquals(2, DataUtil.getLittleEndian32(list, 4)); // the drive and the printer
		int second = 8 + 20 + (int) DataUtil.getLittleEndian32(list, 8 + 16);
		assertEquals("PRN2", new String(list, second + 8, 4, StandardCharsets.US_ASCII));
		return (int) DataUtil.getLittleEndian32(list, second + 4);
	}

	/** Opens a print job; with pages, writes a PDF of them and closes it. */
	static void job(Session s, int printer, int pages) throws Exception {
		byte[] r = s.irp(printer, 0, 0, 0, v -> v.skipPosition(32));
		int job = (int) DataUtil.getLittleEndian32(r, 16);
		if (pages > 0) {
			assertEquals(0, DataUtil.getLittleEndian32(s.rw(printer, job, 4, 0, pdf(pages), 0), 12));
			assertEquals(0, DataUtil.getLittleEndian32(s.irp(printer, job, 2, 0, v -> v.skipPosition(32)), 12));
		}
	}

	/** The pages of the PDF whose merge the browser is told of. */
	static int merged(Session s) throws Exception {
		String told = null;
		for (Object m; told == null && (m = s.browser.poll(30, TimeUnit.SECONDS)) != null;) {
			if (m instanceof String && ((String) m).startsWith("4D{\"type\":1")) {
				told = (String) m;
			}
		}
		assertNotNull(told, "no merge reported");
		String name = told.replaceAll(".*\"text\":\"([^\"]+)\".*", "$1");
		try (PDDocument merged = Loader.loadPDF(s.root().resolve(name).toFile())) {
			return merged.getNumberOfPages();
		}
	}

	/** Job 3: the server's smart card call goes to the browser, and its answer back to the server. */
	@Test
	void smartCardCallRelayed() throws Exception {
		Session s = new Session("gwcard");
		byte[] card = s.devices.get(0);
		assertEquals(0x20, DataUtil.getLittleEndian32(card, 8));
		assertEquals(1, DataUtil.getLittleEndian32(card, 12));
		assertEquals(null, s.irp(1, 0, 14, 0, v -> { // SCARD_IOCTL_ESTABLISHCONTEXT
			v.setLittleEndian32(2048);
			v.setLittleEndian32(4);
			v.setLittleEndian32(0x90014);
			v.skipPosition(20);
			v.setLittleEndian32(2); // SCARD_SCOPE_SYSTEM
		}));
		byte[] call = (byte[]) s.browser.poll(1, TimeUnit.SECONDS);
		assertEquals(0x1c, DataUtil.getLittleEndian16(call, 0));
		assertEquals("SCARDSTB", new String(call, 2, 8, StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] { 2, 1, 99, 0, 0, 0, 1, 0, 0, 0, 0x14, 0, 9, 0, 2, 0, 0, 0 }, Arrays.copyOfRange(call, 10, call.length));
		byte[] answer = { 0x1c, 0, 'S', 'C', 'A', 'R', 'D', 'S', 'T', 'B', 2, 0, 99, 0, 0, 0, 5, 6, 7 };
		s.h.onBinaryReceived(answer);
		assertArrayEquals(new byte[] { 0x72, 0x44, 0x43, 0x49, 1, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 6, 7 }, s.sent.poll(1, TimeUnit.SECONDS));
	}

	static final int FILE_OPEN = 1, FILE_CREATE = 2, FILE_OPEN_IF = 3, FILE_OVERWRITE = 4, FILE_OVERWRITE_IF = 5, DIRECTORY = 1;

	/**
	 * The drive's create dispositions: a handle is a negative number, a refusal its status; a
	 * directory that can't be made, and the end of file of a directory, are refused.
	 */
	@Test
	void createDispositions() throws Exception {
		Session s = new Session("gwcreate");
		Path a = s.root().resolve("a.txt");
		assertEquals(0xC000000F, s.create("\\a.txt", FILE_OPEN, 0));
		assertEquals(0xC000000F, s.create("\\a.txt", FILE_OVERWRITE, 0));
		assertTrue(s.create("\\a.txt", FILE_CREATE, 0) < 0);
		assertEquals(0xC0000035, s.create("\\a.txt", FILE_CREATE, 0));
		Files.writeString(a, "old");
		assertTrue(s.create("\\a.txt", FILE_OPEN_IF, 0) < 0);
		assertEquals("old", Files.readString(a));
		assertTrue(s.create("\\a.txt", FILE_OVERWRITE_IF, 0) < 0);
		assertEquals(0, Files.size(a));
		assertTrue(s.create("\\d\\e", FILE_OPEN_IF, DIRECTORY) < 0);
		assertTrue(Files.isDirectory(s.root().resolve("d/e")));
		assertEquals(0xC00000BA, s.create("\\d", FILE_OPEN, 0x40)); // FILE_NON_DIRECTORY_FILE
		assertEquals(0xC000000D, s.create("\\d", FILE_OVERWRITE, DIRECTORY));
		assertEquals(0xC0000022, s.create("\\a.txt\\d", FILE_OPEN_IF, DIRECTORY)); // can't be made under a file
		assertEquals(0xC0000022, s.setInfo(-s.create("\\d", FILE_OPEN, DIRECTORY), 20, v -> v.setLittleEndian64(0))); // a directory's end of file
	}

	/** Read past the end or more than the file holds, rename, and delete on close. */
	@Test
	void readRenameAndDeletePending() throws Exception {
		Session s = new Session("gwfile");
		int f = -s.create("\\r.txt", FILE_CREATE, 0);
		assertEquals(0, DataUtil.getLittleEndian32(s.rw(2, f, 4, 0, "hello".getBytes(StandardCharsets.US_ASCII), 0), 12));
		byte[] r = s.rw(2, f, 3, 3, null, 100);
		assertEquals(2, DataUtil.getLittleEndian32(r, 16));
		assertEquals("lo", new String(r, 20, 2, StandardCharsets.US_ASCII));
		assertEquals(0, DataUtil.getLittleEndian32(s.rw(2, f, 3, 10, null, 100), 16));
		assertEquals(5, DataUtil.getLittleEndian32(s.rw(2, f, 3, 0, null, Integer.MAX_VALUE), 16)); // the whole file, however much is asked

		byte[] to = "\\s.txt".getBytes(StandardCharsets.UTF_16LE);
		assertEquals(0, s.setInfo(f, 10, v -> {
			v.setByte(1);
			v.setByte(0);
			v.setLittleEndian32(to.length);
			v.setBytes(to);
		}));
		assertFalse(Files.exists(s.root().resolve("r.txt")));
		assertEquals(0, s.setInfo(f, 13, v -> v.setByte(1)));
		assertEquals("hello", Files.readString(s.root().resolve("s.txt")));
		assertEquals(0, s.close(f));
		assertFalse(Files.exists(s.root().resolve("s.txt")));
		assertEquals(0xC0000008, s.close(f));
	}

	static byte[] upload(int size, String... names) {
		DataView v = new DataView(256);
		for (String n : names) {
			v.setLittleEndian32(size);
			v.skipPosition(16);
			v.setBytes((n + "\0").getBytes(StandardCharsets.UTF_16LE));
		}
		v.markEnd();
		return Arrays.copyOf(v.getData(), v.getEnd());
	}

	static byte[] chunk(int id, String text) {
		byte[] d = text.getBytes(StandardCharsets.US_ASCII), c = new byte[20 + d.length];
		DataUtil.setLittleEndian32(c, 0, id);
		DataUtil.setLittleEndian32(c, 12, d.length);
		System.arraycopy(d, 0, c, 20, d.length);
		return c;
	}

	/** Uploads wait their turn in the folder they were sent to; a refused one starts none of them. */
	@Test
	void queuedUploadsKeepTheirFolder() throws Exception {
		Session s = new Session("gwqueue");
		Files.createDirectories(s.root().resolve("sub"));
		s.file(5, "sub".getBytes(StandardCharsets.UTF_16LE));
		List<byte[]> r = s.file(0, upload(3, "a.txt", "b.txt"));
		assertEquals("1 2", r.get(0)[2] + " " + r.get(1)[2]); // a opened and asked for, b waits
		int a = (int) DataUtil.getLittleEndian32(r.get(0), 3);
		s.file(5, "/".getBytes(StandardCharsets.UTF_16LE));
		Config.getInstance().put("fileMaxSize", "10");
		try {
			r = s.file(0, upload(100, "big.txt"));
		} finally {
			Config.getInstance().put("fileMaxSize", "0");
		}
		assertEquals(List.of(1, 4), r.stream().map(m -> (int) m[2]).toList()); // opened and closed, nothing else started
		r = s.file(3, chunk(a, "aaa"));
		assertEquals("4 1 2", r.get(0)[2] + " " + r.get(1)[2] + " " + r.get(2)[2]); // a closed, b opened
		s.file(3, chunk((int) DataUtil.getLittleEndian32(r.get(1), 3), "bbb"));
		assertEquals("bbb", Files.readString(s.root().resolve("sub/b.txt")));
		assertFalse(Files.exists(s.root().resolve("b.txt")));
	}

	/** Directory listings by pattern: '*' and '?', case ignored, "*.*" all; then no more files. */
	@Test
	void directoryPatterns() throws Exception {
		Session s = new Session("gwdir");
		for (String n : new String[] { "a.txt", "B.TXT", "c.log", "noext" }) {
			Files.writeString(s.root().resolve(n), n);
		}
		int d = -s.create("", FILE_OPEN, DIRECTORY);
		assertEquals(List.of("B.TXT", "a.txt"), sorted(s.list(d, "\\*.txt")));
		assertEquals(List.of("c.log"), s.list(d, "\\?.log"));
		assertEquals(List.of("B.TXT", "a.txt", "c.log", "noext"), sorted(s.list(d, "\\*.*")));
	}

	static List<String> sorted(List<String> l) {
		l.sort(null);
		return l;
	}

	/** Names leaving the folder are refused, in create and rename; so are streams (':'). */
	@Test
	void namesLeavingTheFolderRefused() throws Exception {
		Session s = new Session("gwjail");
		Files.writeString(work.resolve("outside.txt"), "x");
		assertEquals(0xC0000022, s.create("\\..\\outside.txt", FILE_OPEN, 0));
		assertEquals(0xC0000022, s.create("\\..\\gwjail2\\x", FILE_CREATE, 0));
		assertEquals(0xC00000BB, s.create("\\a.txt:stream", FILE_CREATE, 0));
		int f = -s.create("\\in.txt", FILE_CREATE, 0);
		byte[] to = "\\..\\moved.txt".getBytes(StandardCharsets.UTF_16LE);
		assertEquals(0xC0000022, s.setInfo(f, 10, v -> {
			v.setByte(1);
			v.setByte(0);
			v.setLittleEndian32(to.length);
			v.setBytes(to);
		}));
		assertTrue(Files.exists(s.root().resolve("in.txt")));
		assertFalse(Files.exists(work.resolve("moved.txt")));
	}
}
