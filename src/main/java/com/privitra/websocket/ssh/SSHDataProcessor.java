package com.privitra.websocket.ssh;

import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.recording.Recorder;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.SSHHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Carries an SSH session's data to the browser and into its recording. Binary frames to the
 * client: 147 then terminal output; 58, a FileReaderInterface code, then the file reply. The
 * recording is an eq header and er records whose data is a little-endian type (1 terminal output,
 * 71 keyboard input) and the bytes.
 */
public class SSHDataProcessor implements FileReaderInterface {
	public static final int RECORD_OUTPUT = 1, RECORD_INPUT = 71;

	private final SSHHandler handler;
	private final Recorder recorder = new Recorder();

	public SSHDataProcessor(SSHHandler handler) {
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

	private void sendFile(int cmd, byte[] payload) throws IOException {
		byte[] frame = new byte[payload.length + 2];
		frame[0] = 58;
		frame[1] = (byte) cmd;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		handler.out.send(frame, 0, frame.length);
	}

	private static byte[] idAndLongs(int id, long... values) {
		byte[] d = new byte[4 + 8 * values.length];
		DataUtil.setLittleEndian32(d, 0, id);
		for (int i = 0; i < values.length; i++) {
			DataUtil.setLittleEndian32(d, 4 + 8 * i, (int) values[i]);
			DataUtil.setLittleEndian32(d, 8 + 8 * i, (int) (values[i] >>> 32));
		}
		return d;
	}

	/**
	 * A path outside the file root: the session ends.
	 */
	@Override
	public void close() {
		handler.exit();
	}

	@Override
	public void showMessge(int code, String message) throws IOException {
		handler.showMessage(new Message(2, code, message));
	}

	@Override
	public void readyToDownload(String path, String filename) throws IOException {
		sendFile(FILE_READY, (path + "\t" + filename).getBytes(StandardCharsets.UTF_8));
	}

	/** FILE_LIST: the listing's JSON. */
	@Override
	public void fileList(String json) throws IOException {
		sendFile(FILE_LIST, json.getBytes(StandardCharsets.UTF_8));
	}

	/** FILE_CLOSE: the file id (LE32). */
	@Override
	public void closeFile(int id) throws IOException {
		sendFile(FILE_CLOSE, idAndLongs(id));
	}

	/** FILE_READ_REQ: id (LE32), offset and length (LE64) of the bytes wanted next. */
	@Override
	public void reqFile(int id, long offset, long length) throws IOException {
		sendFile(FILE_READ_REQ, idAndLongs(id, offset, length));
	}

	/** FILE_OPEN_CONFIRM: id (LE32), the offset to start from (LE64), the encoded name (UTF-8). */
	@Override
	public void openFile(int id, String name, long offset) throws IOException {
		byte[] head = idAndLongs(id, offset);
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[head.length + n.length];
		System.arraycopy(head, 0, d, 0, head.length);
		System.arraycopy(n, 0, d, head.length, n.length);
		sendFile(FILE_OPEN_CONFIRM, d);
	}
}
