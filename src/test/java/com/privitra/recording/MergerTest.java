package com.privitra.recording;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.eq;
import com.privitra.er;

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

	static Path write(Path file, String tag, long duration, int... times) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
			eq h = new eq();
			h.a = tag;
			h.a_3 = 80;
			h.b = 24;
			h.c = 14;
			h.startTime = 1700000000000L;
			h.a_4 = duration;
			h.a(out);
			for (int t : times) {
				er r = new er();
				r.b = t;
				r.a_3 = new byte[] { 70, 0, (byte) t };
				r.a = r.a_3.length;
				r.a(out);
			}
		}
		return file;
	}

	static List<er> read(Path file, eq header) throws Exception {
		List<er> records = new ArrayList<er>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file.toFile()))) {
			header.a(in);
			while (true) {
				er r = new er();
				r.a(in);
				if (r.a_3 == null) return records;
				records.add(r);
			}
		}
	}

	static String run(String... args) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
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
		eq h = new eq();
		List<er> records = read(out, h);
		assertEquals("SSHV", h.a);
		assertEquals(1500, h.a_4);
		assertEquals(1700000000000L, h.startTime);
		assertEquals(4, records.size());
		assertEquals(1020, records.get(2).b);
		assertEquals(1400, records.get(3).b);
		assertArrayEquals(new byte[] { 70, 0, 20 }, records.get(2).a_3);
	}

	@Test
	void screenRecordingsGetTheResolutionOfTheSecondAtTheJoin() throws Exception {
		Path a = write(dir.resolve("a.rdpv"), "RDPV", 1000, 10);
		Path b = write(dir.resolve("b.rdpv"), "RDPV", 500, 20);
		Path out = dir.resolve("out.rdpv");
		Merger.merge(a.toString(), b.toString(), out.toString());
		List<er> records = read(out, new eq());
		assertEquals(3, records.size());
		er join = records.get(1);
		assertEquals(1000, join.b);
		assertEquals(62, join.a_3[0]);
		String json = new String(join.a_3, 2, join.a - 2, "UTF-16LE");
		assertEquals("0{\"width\":80,\"height\":24,\"color\":14}", json);
	}

	@Test
	void refusesRecordingsOfOtherKinds() throws Exception {
		Path a = write(dir.resolve("a.sshv"), "SSHV", 1000, 10);
		Path b = write(dir.resolve("b.rdpv"), "RDPV", 500, 20);
		assertThrows(RuntimeException.class, () -> Merger.merge(a.toString(), b.toString(), dir.resolve("o").toString()));
	}

	@Test
	void checksTheDurationOfOneRecording() throws Exception {
		Path ok = write(dir.resolve("ok.sshv"), "SSHV", 100000, 10, 90000);
		assertTrue(run(ok.toString()).contains("file fix finished, result:false"));
		Path wrong = write(dir.resolve("wrong.sshv"), "SSHV", 0, 10, 180000);
		String report = run(wrong.toString());
		assertTrue(report.contains("old duration:0 new duration:180000") && report.contains("result:true"), report);
		eq h = new eq();
		read(wrong, h);
		assertEquals(180000, h.a_4); // written back
		Path other = write(dir.resolve("other.sshv"), "SSHV", 0, 10, 180000);
		assertTrue(Merger.fix(other.toFile()));
		read(other, h);
		assertEquals(180000, h.a_4);
		assertTrue(run().startsWith("Usage"));
	}
}
