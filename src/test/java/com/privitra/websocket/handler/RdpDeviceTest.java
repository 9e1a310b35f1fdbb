package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.DeviceRedirectionChannel;
import com.privitra.GatewayRuntime;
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
			RdpHandlerTest.port = s.getLocalPort();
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
					browser.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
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
				v.setBigEndian32(0x12019f);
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

	/** Job 2: two print jobs written as PDFs, merged into one, and the browser told its name. */
	@Test
	void printJobsMergedIntoOnePdf() throws Exception {
		Session s = new Session("gwprint");
		byte[] list = s.devices.get(1);
		assertEquals(2, DataUtil.getLittleEndian32(list, 4)); // the drive and the printer
		int second = 8 + 20 + (int) DataUtil.getLittleEndian32(list, 8 + 16);
		int printer = (int) DataUtil.getLittleEndian32(list, second + 4);
		assertEquals("PRN2", new String(list, second + 8, 4, StandardCharsets.US_ASCII));
		for (int pages = 1; pages <= 2; pages++) {
			byte[] r = s.irp(printer, 0, 0, 0, v -> v.skipPosition(32));
			int job = (int) DataUtil.getLittleEndian32(r, 16);
			assertEquals(0, DataUtil.getLittleEndian32(s.rw(printer, job, 4, 0, pdf(pages), 0), 12));
			assertEquals(0, DataUtil.getLittleEndian32(s.irp(printer, job, 2, 0, v -> v.skipPosition(32)), 12));
		}
		String told = null;
		for (Object m; told == null && (m = s.browser.poll(30, TimeUnit.SECONDS)) != null;) {
			if (m instanceof String && ((String) m).startsWith("4D{\"type\":1")) {
				told = (String) m;
			}
		}
		assertNotNull(told, "no merge reported");
		String name = told.replaceAll(".*\"text\":\"([^\"]+)\".*", "$1");
		try (PDDocument merged = Loader.loadPDF(s.root().resolve(name).toFile())) {
			assertEquals(3, merged.getNumberOfPages());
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
		assertArrayEquals(new byte[] { 2, 1, 99, 0, 0, 0, 1, 0, 0, 0, 0x14, 0, 9, 0, 2, 0, 0, 0 }, java.util.Arrays.copyOfRange(call, 10, call.length));
		byte[] answer = { 0x1c, 0, 'S', 'C', 'A', 'R', 'D', 'S', 'T', 'B', 2, 0, 99, 0, 0, 0, 5, 6, 7 };
		s.h.onBinaryReceived(answer);
		assertArrayEquals(new byte[] { 0x72, 0x44, 0x43, 0x49, 1, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 6, 7 }, s.sent.poll(1, TimeUnit.SECONDS));
	}
}
