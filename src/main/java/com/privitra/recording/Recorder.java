package com.privitra.recording;

import com.privitra.RecordingHeader;
import com.privitra.RecordingRecord;
import com.privitra.tools.NumberUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a session's recording: a RecordingHeader, then RecordingRecords whose data is a
 * little-endian type and the bytes; the duration goes into the header when it stops.
 */
public class Recorder {
	private static final Logger logger = Logger.getLogger(Recorder.class.getName());

	private DataOutputStream recording;
	private String recordingFile;
	private long recordingStart;

	public String getRecordingFile() {
		return recordingFile;
	}

	/**
	 * Opens the recording: prop name plus namesuffix, tag filetag, width, height and color.
	 */
	public synchronized void start(Map<String, String> prop) {
		String file = prop.get("name") + prop.get("namesuffix");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			RecordingHeader header = new RecordingHeader();
			header.tag = prop.get("filetag");
			header.width = NumberUtil.parseInt(prop.get("width"));
			header.height = NumberUtil.parseInt(prop.get("height"));
			header.color = NumberUtil.parseInt(prop.get("color"));
			header.startTime = recordingStart = System.currentTimeMillis();
			header.write(out);
			recording = out;
			recordingFile = file;
			logger.info("Recording " + prop.get("session") + " of " + prop.get("user") + "@" + prop.get("server") + " to " + file);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot record to " + file, e);
		}
	}

	/** A record of the type and the bytes, when recording. */
	public synchronized void record(int type, byte[] data, int offset, int length) {
		if (recording == null) {
			return;
		}
		RecordingRecord r = new RecordingRecord();
		r.size = length + 2;
		r.time = (int) (System.currentTimeMillis() - recordingStart);
		r.data = new byte[r.size];
		r.data[0] = (byte) type;
		r.data[1] = (byte) (type >> 8);
		System.arraycopy(data, offset, r.data, 2, length);
		try {
			r.write(recording);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Recording stopped: " + recordingFile, e);
			stop();
		}
	}

	/**
	 * Ends the recording and writes its duration into the header.
	 */
	public synchronized void stop() {
		if (recording == null) {
			return;
		}
		try {
			recording.close();
			try (RandomAccessFile f = new RandomAccessFile(recordingFile, "rw")) {
				f.seek(19);
				f.writeLong(System.currentTimeMillis() - recordingStart);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot close the recording " + recordingFile, e);
		}
		recording = null;
	}
}
