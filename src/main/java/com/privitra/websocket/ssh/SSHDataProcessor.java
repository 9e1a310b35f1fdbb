package com.privitra.websocket.ssh;

import com.privitra.recording.Recorder;
import com.privitra.websocket.FileFrameSender;
import com.privitra.websocket.handler.SSHHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Carries an SSH session's data to the browser and into its recording. Binary frames to the
 * client: 147 then terminal output; 58, a FileReaderInterface code, then the file reply. The
 * recording is a RecordingHeader and RecordingRecords whose data is a little-endian type (1
 * terminal output, 71 keyboard input) and the bytes.
 */
public class SSHDataProcessor extends FileFrameSender {
	public static final int RECORD_OUTPUT = 1, RECORD_INPUT = 71;

	private final SSHHandler handler;
	private final Recorder recorder = new Recorder();

	public SSHDataProcessor(SSHHandler handler) {
		super(handler, new byte[] { 58 });
		this.handler = handler;
	}

	public SSHHandler getHandler() {
		return handler;
	}

	public String getRecordingFile() {
		return recorder.getRecordingFile();
	}

	/**
	 * Opens the recording: prop name plus namesuffix, tag filetag, width, height and color.
	 */
	public void startSessionRecording(Map<String, String> prop, int colorDepth) {
		recorder.start(prop);
	}

	private void record(int type, byte[] data, int offset, int length) {
		recorder.record(type, data, offset, length);
	}

	/**
	 * Terminal output: to the browser and the recording.
	 */
	public void output(byte[] data, int offset, int length) throws IOException {
		record(RECORD_OUTPUT, data, offset, length);
		byte[] frame = new byte[length + 1];
		frame[0] = (byte) 147;
		System.arraycopy(data, offset, frame, 1, length);
		handler.out.send(frame, 0, frame.length);
	}

	/**
	 * Keyboard input sent to the server: into the recording.
	 */
	public void input(byte[] data, int offset, int length) {
		record(RECORD_INPUT, data, offset, length);
	}

	/**
	 * Ends the recording and writes its duration into the header.
	 */
	public void stopRecording() {
		recorder.stop();
	}
}
