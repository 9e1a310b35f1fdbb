package com.privitra.websocket.rdp;

import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The file replies of an RDP session's folder to the browser: binary frames of type 58 (LE16), a
 * FileReaderInterface code, then the same payload as the SSH session's file frames.
 */
public class RdpFileProcessor implements FileReaderInterface {
	public static final int FRAME_FILE = 58;
	private final AbstractSessionHandler handler;

	public RdpFileProcessor(AbstractSessionHandler handler) {
		this.handler = handler;
	}

	private void send(int cmd, byte[] payload) throws IOException {
		byte[] frame = new byte[payload.length + 3];
		frame[0] = FRAME_FILE;
		frame[2] = (byte) cmd;
		System.arraycopy(payload, 0, frame, 3, payload.length);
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

	/** A path outside the folder: the session ends. */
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
		send(FILE_READY, (path + "\t" + filename).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void fileList(String json) throws IOException {
		send(FILE_LIST, json.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void closeFile(int id) throws IOException {
		send(FILE_CLOSE, idAndLongs(id));
	}

	@Override
	public void reqFile(int id, long offset, long length) throws IOException {
		send(FILE_READ_REQ, idAndLongs(id, offset, length));
	}

	@Override
	public void openFile(int id, String name, long offset) throws IOException {
		byte[] head = idAndLongs(id, offset);
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[head.length + n.length];
		System.arraycopy(head, 0, d, 0, head.length);
		System.arraycopy(n, 0, d, head.length, n.length);
		send(FILE_OPEN_CONFIRM, d);
	}
}
