/*
 * Writes small recordings with RecordingHeader and RecordingRecord and tests Merger both as a
 * command-line tool, whose System.out report run captures, and through merge and fix called
 * directly. With two input files and an output, the second recording is appended after the first.
 * With one file, the header duration is checked against the records and rewritten when needed, and
 * with no arguments usage is printed. Each test gets its own temp folder.
 */
package com.privitra.recording;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.RecordingHeader;
import com.privitra.RecordingRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergerTest {
	@TempDir
	Path dir;

	/**
	 * Every recording is 80x24 with color 14 and the same start time; only the tag, duration and
	 * record times vary.
	 */
	static Path write(Path file, String tag, long duration, int... times) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
			RecordingHeader h = new RecordingHeader();
			h.tag = tag;
			h.width = 80;
			h.height = 24;
			h.color = 14;
			h.startTime = 1700000000000L;
			h.duration = duration;
			h.write(out);
			for (int t : times) {
				RecordingRecord r = new RecordingRecord();
				r.time = t;
				// Type 70 as a little-endian short, then the low byte of the time, so records can
				// still be told apart after merging.
				r.data = new byte[] { 70, 0, (byte) t };
				r.size = r.data.length;
				r.write(out);
			}
		}
		return file;
	}

	static List<RecordingRecord> read(Path file, RecordingHeader header) throws Exception {
		List<RecordingRecord> records = new ArrayList<RecordingRecord>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file.toFile()))) {
			header.read(in);
			while (true) {
				RecordingRecord r = new RecordingRecord();
				r.read(in);
				// Reading ends at the first record whose data stays null.
				if (r.data == null) return records;
				records.add(r);
			}
		}
	}

	static String run(String... args) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Swaps System.out to capture Merger's report, and the finally block restores it even if
		// main throws.
		System.setOut(new PrintStream(buf));
		try {
			Merger.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void mergesTwoRecordings() throws Exception {
		Path a = write(dir.resolve("a.sshv"), "SSHV", 1000, 10, 900);
		Path b = write(dir.resolve("b.sshv"), "SSHV", 500, 20, 400);
		Path out = dir.resolve("out.sshv");
		assertTrue(run(a.toString(), b.toString(), out.toString()).contains("Merge file finished."));
		RecordingHeader h = new RecordingHeader();
		List<RecordingRecord> records = read(out, h);
		assertEquals("SSHV", h.tag);
		// 1000 + 500 ms; the start time is taken from the first file.
		assertEquals(1500, h.duration);
		assertEquals(1700000000000L, h.startTime);
		assertEquals(4, records.size());
		// b's records are shifted by a's duration, so 20 becomes 1020 and 400 becomes 1400, with
		// their data unchanged.
		assertEquals(1020, records.get(2).time);
		assertEquals(1400, records.get(3).time);
		assertArrayEquals(new byte[] { 70, 0, 20 }, records.get(2).data);
	}

	@Test
	void screenRecordingsGetTheResolutionOfTheSecondAtTheJoin() throws Exception {
		Path a = write(dir.resolve("a.rdpv"), "RDPV", 1000, 10);
		Path b = write(dir.resolve("b.rdpv"), "RDPV", 500, 20);
		Path out = dir.resolve("out.rdpv");
		Merger.merge(a.toString(), b.toString(), out.toString());
		List<RecordingRecord> records = read(out, new RecordingHeader());
		// One record from each file plus the join record that Merger adds between them.
		assertEquals(3, records.size());
		RecordingRecord join = records.get(1);
		assertEquals(1000, join.time);
		// The join record sits at a's duration, 1000, with type 62. Its payload from byte 2, read
		// as UTF-16LE, is "0" followed by the screen size and colour depth as JSON.
		assertEquals(62, join.data[0]);
		String json = new String(join.data, 2, join.size - 2, "UTF-16LE");
		assertEquals("0{\"width\":80,\"height\":24,\"color\":14}", json);
	}

	@Test
	void refusesRecordingsOfOtherKinds() throws Exception {
		Path a = write(dir.resolve("a.sshv"), "SSHV", 1000, 10);
		Path b = write(dir.resolve("b.rdpv"), "RDPV", 500, 20);
		// An SSHV file merged with an RDPV file throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> Merger.merge(a.toString(), b.toString(), dir.resolve("o").toString()));
	}

	@Test
	void checksTheDurationOfOneRecording() throws Exception {
		Path ok = write(dir.resolve("ok.sshv"), "SSHV", 100000, 10, 90000);
		// A duration of 100000 already covers the last record at 90000, so nothing changes and the
		// result is false.
		assertTrue(run(ok.toString()).contains("file fix finished, result:false"));
		// Duration 0 with a last record at 180000 is rewritten to 180000, and the result is true.
		Path wrong = write(dir.resolve("wrong.sshv"), "SSHV", 0, 10, 180000);
		String report = run(wrong.toString());
		assertTrue(report.contains("old duration:0 new duration:180000") && report.contains("result:true"), report);
		RecordingHeader h = new RecordingHeader();
		read(wrong, h);
		assertEquals(180000, h.duration); // written back
		Path other = write(dir.resolve("other.sshv"), "SSHV", 0, 10, 180000);
		// fix called directly also returns true after rewriting the header.
		assertTrue(Merger.fix(other.toFile()));
		read(other, h);
		assertEquals(180000, h.duration);
		// With no arguments only the usage text is printed.
		assertTrue(run().startsWith("Usage"));
	}
}
