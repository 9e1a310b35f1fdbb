package com.privitra;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.recording.Recorder;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Carries an RDP session's output to the RdpHandlers that watch it and into its recording. The
 * updates are not decoded: each goes to the browser as a binary frame of a little-endian 16-bit
 * type and the bytes as the server sent them (1 a fast-path update: its update header byte and
 * data; 2 a slow-path update or pointer PDU from its pduType2 byte; 3 a server capability set;
 * 0x1c a channel's data: its name in 8 bytes and the data). The session's sound (rdpsnd) comes as
 * frames 0x20 a format the next waves take (the WAVEFORMATEX: tag, channels, samples per second,
 * average bytes per second, block alignment, bits per sample, extra size and extra data, little
 * endian), 0x21 a wave (the server's 16-bit time stamp, then the samples in that format), 0x22 the
 * volume (16-bit left, 16-bit right, 0 to 0xffff) and 0x23 the end of the sound. The recording holds the same frames,
 * the frame type as the record type, and the keys as records 67 and 68.
 */
public class MonitorDataHandler {
	private static final Logger logger = Logger.getLogger(MonitorDataHandler.class.getName());
	public static final int FRAME_FASTPATH = 1, FRAME_SLOWPATH = 2, FRAME_CAPABILITY = 3, FRAME_CHANNEL = 0x1c;
	public static final int FRAME_AUDIO_FORMAT = 0x20, FRAME_AUDIO_DATA = 0x21, FRAME_AUDIO_VOLUME = 0x22, FRAME_AUDIO_CLOSE = 0x23;
	public static final int RECORD_UNICODE = 67, RECORD_KEY_NAME = 68;

	private final List<SessionInformation> children = new CopyOnWriteArrayList<SessionInformation>();
	private final Recorder recorder = new Recorder();
	/** The session whose input the watching handlers send. */
	public RdpSessionRunner runner;
	/** The session's cliprdr channel. */
	public ClipboardChannel clipboard;
	/** The browser's request for the server's clipboard that processCopy fills. */
	public volatile CopyTextRequest copyRequest;

	public MonitorDataHandler(RdpHandler handler) {
		if (handler != null) {
			children.add(handler);
		}
	}

	public Recorder getRecorder() {
		return recorder;
	}

	/** Sends a frame of the type and bytes to every watching handler and records it. */
	protected void sendFrame(int type, byte[] head, byte[] data, int offset, int length) throws IOException {
		byte[] frame = new byte[2 + head.length + length];
		frame[0] = (byte) type;
		frame[1] = (byte) (type >> 8);
		System.arraycopy(head, 0, frame, 2, head.length);
		System.arraycopy(data, offset, frame, 2 + head.length, length);
		recorder.record(type, frame, 2, frame.length - 2);
		for (SessionInformation s : children) {
			((RdpHandler) s).out.send(frame, 0, frame.length);
		}
	}

	/** A slow-path update or pointer PDU, the view at its pduType2 byte. */
	public void processSlowPath(DataView data) throws IOException {
		sendFrame(FRAME_SLOWPATH, new byte[0], data.getData(), data.getPosition(), data.getEnd() - data.getPosition());
	}

	/** The session is active (1) or the server told of the user's logon (2). */
	public void isReadyToSend(int last) throws IOException {
		for (SessionInformation s : children) {
			((RdpHandler) s).onLoggedin();
		}
	}

	/** A fast-path update of size bytes at the view's position, with its update header byte. */
	public void processFastPath(DataView data, int updatecode, int size) throws IOException {
		sendFrame(FRAME_FASTPATH, new byte[] { (byte) updatecode }, data.getData(), data.getPosition(), size);
	}

	/** An error or notice for the browsers ("4D" message). */
	public void showMessge(int messageId, String message) throws IOException {
		for (SessionInformation s : children) {
			((RdpHandler) s).showMessage(new Message(2, messageId, message));
		}
	}

	/** A text message for the browsers. */
	public void send(String msg) throws IOException {
		for (SessionInformation s : children) {
			((RdpHandler) s).out.send(msg);
		}
	}

	/** The server's clipboard data (text null when the server failed): it ends the pending request. */
	public void processCopy(ClipboardContent clipboardContent, int size) {
		CopyTextRequest request = copyRequest;
		if (request == null) {
			return;
		}
		synchronized (request.lock) {
			if (clipboardContent.text != null) {
				CopyTextRequest.Content content = new CopyTextRequest.Content();
				content.type = clipboardContent.mimeType;
				content.text = clipboardContent.text;
				request.content = content;
			}
			request.pending = false;
			request.lock.notifyAll();
		}
	}

	/** The format of the waves that follow (frame 0x20). */
	public void setAudiFormat(AudioFormat audioFormat) throws IOException {
		DataView f = new DataView(18 + audioFormat.extraSize);
		AudioFormat.write(f, audioFormat);
		sendFrame(FRAME_AUDIO_FORMAT, new byte[0], f.getData(), 0, f.getPosition());
	}

	/** A wave's samples (frame 0x21, after the server's time stamp). */
	public void writeAudioData(AudioChannel audioChannel, byte[] buf, int offset, int size) throws IOException {
		sendFrame(FRAME_AUDIO_DATA, new byte[] { (byte) audioChannel.timeStamp, (byte) (audioChannel.timeStamp >> 8) }, buf, offset, size);
	}

	/** The server ended the sound (frame 0x23). */
	public void closeAudio() throws IOException {
		sendFrame(FRAME_AUDIO_CLOSE, new byte[0], new byte[0], 0, 0);
	}

	/** The volume of each side, 0 to 0xffff (frame 0x22). */
	public void setVolume(int left, int right) throws IOException {
		sendFrame(FRAME_AUDIO_VOLUME, new byte[] { (byte) left, (byte) (left >> 8), (byte) right, (byte) (right >> 8) }, new byte[0], 0, 0);
	}

	/** The server asks for the client's data of the format: the gateway announced none, so the answer fails. */
	public void reqClipboardData(String format, int id) throws IOException {
		try {
			clipboard.refuseData();
		} catch (CryptoException e) {
			throw new IOException(e);
		}
	}

	public List<SessionInformation> getChildren() {
		return children;
	}

	public boolean isShadowing() {
		return children.size() > 1;
	}

	/** A channel's data for the browser (frame 0x1c, the name in 8 bytes). */
	public void processChannel(DataView data, String channelName) throws IOException {
		byte[] name = Arrays.copyOf(channelName.getBytes(StandardCharsets.US_ASCII), 8);
		sendFrame(FRAME_CHANNEL, name, data.getData(), data.getPosition(), data.getEnd() - data.getPosition());
	}

	/** A capability set of the server, as it came. */
	public void onCapabilityChange(int index, CapabilityInfo info, int size) throws IOException {
		sendFrame(FRAME_CAPABILITY, new byte[0], info.data, 0, size);
	}

	/** The server refused the credentials: the browsers are told (code ERROR_AUTHENTICATION) to ask for them again. */
	public void requireCredential(String server, String domain, String errorMsg) {
		for (SessionInformation s : children) {
			try {
				((RdpHandler) s).showMessage(new Message(2, Information.ERROR_AUTHENTICATION, errorMsg));
			} catch (IOException e) {
				logger.fine(e.getMessage());
			}
		}
	}

	/** A mouse event of a watching handler that has the control. */
	public void processMouseInput(int posX, int posY, int flags, RdpHandler handler) {
		try {
			runner.sendInput(RdpSessionRunner.INPUT_MOUSE, 0, new byte[] { (byte) flags, (byte) (flags >> 8),
					(byte) posX, (byte) (posX >> 8), (byte) posY, (byte) (posY >> 8) });
		} catch (Exception e) {
			logger.fine(e.getMessage());
		}
	}

	public synchronized void addChild(RdpHandler rdpHandler) {
		children.add(rdpHandler);
	}

	public synchronized void removeChild(RdpHandler rdpHandler) {
		children.remove(rdpHandler);
	}
}
