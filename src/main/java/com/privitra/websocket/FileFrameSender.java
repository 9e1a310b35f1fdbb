package com.privitra.websocket;

import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends the file replies of a session to the browser: binary frames of the session's file head
 * (SSH: 58; RDP: 58 as LE16), a FileReaderInterface code, then the reply.
 */
public class FileFrameSender implements FileReaderInterface {
	private final AbstractSessionHandler handler;
	private final byte[] head;

	public FileFrameSender(AbstractSessionHandler handler, byte[] head) {
		this.handler = handler;
		this.head = head;
	}

	private void sendFile(int cmd, byte[] payload) throws IOException {
		byte[] frame = new byte[head.length + 1 + payload.length];
		System.arraycopy(head, 0, frame, 0, head.length);
		frame[head.length] = (byte) cmd;
		System.arraycopy(payload, 0, frame, head.length + 1, payload.length);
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
