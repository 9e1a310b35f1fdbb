/*
 * Announces a printer to the server and turns each print job into a file under root. The
 * constructor builds the announce data once. Jobs opens one .print-<time>-<id>.pdf file per
 * create, writes each chunk at its offset, and on close marks the entry active and signals the
 * merger. Each Jobs starts at most one current PdfMerger lazily and registers it in the static
 * map. mergeEnded, running on that merger's own thread, unregisters it and clears the reference so
 * that the next create starts a new merger.
 */
package com.privitra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * A printer redirected to the gateway (RDPDR_DTYP_PRINT, MS-RDPEPC 2.2.2.1). Each print job the
 * server sends is written as a PDF in the folder; a PdfMerger joins the jobs of a batch into one
 * file and tells the session, which then ends the batch (mergeEnded).
 */
public class PrinterDevice extends RdpdrDevice {
	private final byte[] data;
	private final Jobs jobs;

	public PrinterDevice(String driverName, String printerName, boolean isDefault, Path root) {
		deviceType = RDPDR_DTYP_PRINT;
		dosName = "PRN1";
		jobs = new Jobs(root);
		byte[] driver = (driverName + "\0").getBytes(StandardCharsets.UTF_16LE);
		byte[] name = (printerName + "\0").getBytes(StandardCharsets.UTF_16LE);
		// The 24 bytes hold six 32-bit fields, followed by the two null-terminated UTF-16LE
		// strings. For example, the driver "PDF" takes (3 + 1) * 2 = 8 bytes.
		DataView v = new DataView(24 + driver.length + name.length);
		v.setLittleEndian32(isDefault ? 2 : 0); // RDPDR_PRINTER_ANNOUNCE_FLAG_DEFAULTPRINTER
		v.setLittleEndian32(0); // code page
		v.setLittleEndian32(0); // PnP name
		v.setLittleEndian32(driver.length);
		v.setLittleEndian32(name.length);
		v.setLittleEndian32(0); // cached configuration
		v.setBytes(driver);
		v.setBytes(name);
		data = v.getData();
	}

	@Override
	public byte[] getDeviceData() {
		return data;
	}

	@Override
	public int getDeviceDataLength() {
		return data.length;
	}

	@Override
	public DeviceOperations getOperationInstance() {
		return jobs;
	}

	/** The batch of the merger that calls this ends: the next job starts another. */
	public static void mergeEnded() {
		if (Thread.currentThread() instanceof PdfMerger) {
			PdfMerger merger = (PdfMerger) Thread.currentThread();
			// This returns null when dispose has already removed the merger; shutdown still runs
			// in that case.
			Jobs jobs = Jobs.all.remove(merger);
			if (jobs != null) {
				// The reference is cleared only if it still points at this merger, so a newer
				// merger is never dropped.
				jobs.merger.compareAndSet(merger, null);
			}
			merger.shutdown();
		}
	}

	/** The print jobs: create opens a job file, write fills it, close hands it to the merger. */
	static final class Jobs extends ChannelOperationBase {
		private static final Logger logger = Logger.getLogger(Jobs.class.getName());
		/** The job list each running merger works for. */
		static final Map<PdfMerger, Jobs> all = new ConcurrentHashMap<PdfMerger, Jobs>();
		private final Path root;
		private final Map<Integer, SeekableByteChannel> open = new HashMap<Integer, SeekableByteChannel>();
		private final Map<Integer, FileEntry> entries = new HashMap<Integer, FileEntry>();
		final AtomicReference<PdfMerger> merger = new AtomicReference<PdfMerger>();

		Jobs(Path root) {
			this.root = root;
		}

		@Override
		public synchronized int[] create(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int createDisposition,
				int createOptions, String path) {
			int id = nextCounter();
			// The time and counter id keep the names apart. CREATE_NEW fails rather than overwrite
			// an existing file, and that failure returns access denied.
			Path file = root.resolve(".print-" + System.currentTimeMillis() + "-" + id + ".pdf");
			try {
				open.put(id, Files.newByteChannel(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
			} catch (IOException e) {
				logger.log(Level.WARNING, "Print job " + file, e);
				return new int[] { 0xC0000022, 0 }; // STATUS_ACCESS_DENIED
			}
			FileEntry entry = new FileEntry(file);
			entries.put(id, entry);
			PdfMerger m;
			// The loop repeats until the merger the entry went to is still the current one, for
			// example when mergeEnded cleared it in between.
			do {
				m = merger.get();
				if (m == null) {
					m = new PdfMerger(root.resolve("print-" + System.currentTimeMillis() + ".pdf"), channel.handler, 60000);
					if (!merger.compareAndSet(null, m)) {
						// In a do-while, continue jumps to the while test. Another thread's merger
						// is now current and is not m, so the loop runs again and enqueues on that
						// merger.
						continue;
					}
					all.put(m, this);
					m.start();
				}
				m.enqueue(entry);
			} while (merger.get() != m);
			// The status is success, and the counter value serves as the file id for write and
			// close.
			return new int[] { 0, id };
		}

		@Override
		public synchronized int write(int fileId, int len, long offset, byte[] data, int pos) {
			SeekableByteChannel c = open.get(fileId);
			if (c == null) {
				return 0xC0000008; // STATUS_INVALID_HANDLE
			}
			try {
				// Each chunk is written at its own offset, and the loop repeats because a single
				// write may take only part of the buffer.
				c.position(offset);
				ByteBuffer b = ByteBuffer.wrap(data, pos, len);
				while (b.hasRemaining()) {
					c.write(b);
				}
				return 0;
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				return 0xC000007F; // STATUS_DISK_FULL
			}
		}

		@Override
		public synchronized int closeFile(int fileId) {
			// Both maps are emptied for this id before the null check, since create fills them
			// together under the same lock.
			SeekableByteChannel c = open.remove(fileId);
			FileEntry entry = entries.remove(fileId);
			if (c == null) {
				return 0xC0000008;
			}
			try {
				c.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			// Marking the entry active and signalling tells the merger that the file is complete.
			entry.active = true;
			PdfMerger m = merger.get();
			if (m != null) {
				m.signal();
			}
			return 0;
		}

		@Override
		public synchronized void dispose() {
			for (SeekableByteChannel c : open.values()) {
				try {
					c.close();
				} catch (IOException e) {
					logger.log(Level.FINE, e.getMessage(), e);
				}
			}
			open.clear();
			// getAndSet clears the reference, so a later create starts a fresh merger.
			PdfMerger m = merger.getAndSet(null);
			if (m != null) {
				all.remove(m);
				m.shutdown();
			}
		}
	}
}
