package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The cliprdr channel the session joins (MS-RDPECLIP): it answers Monitor Ready with the client's
 * capabilities (short format names) and an empty Format List, keeps which text format the
 * server's Format Lists hold, asks for it on requestText() and hands the Format Data Response to
 * the data handler; a request of the server goes to the data handler's reqClipboardData.
 */
public class ClipboardChannel extends AbstractChannel {
	private static final int CF_TEXT = 1, CF_UNICODETEXT = 13;
	private static final int CB_MONITOR_READY = 1, CB_FORMAT_LIST = 2, CB_FORMAT_LIST_RESPONSE = 3, CB_FORMAT_DATA_REQUEST = 4,
			CB_FORMAT_DATA_RESPONSE = 5, CB_CLIP_CAPS = 7, CB_RESPONSE_OK = 1, CB_RESPONSE_FAIL = 2;
	private final MonitorDataHandler dataHandler;
	/** The text format of the server's clipboard (CF_UNICODETEXT, else CF_TEXT), 0 when it holds no text. */
	public volatile int textFormat;
	/** The format asked for last. */
	private volatile int requested;

	public ClipboardChannel(MonitorDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	@Override
	public String getName() {
		return "cliprdr";
	}

	@Override
	public int getFlags() {
		return 0xC0A00000;
	}

	@Override
	public void process(DataView data) throws IOException, CryptoException {
		int type = data.getLittleEndian16();
		int flags = data.getLittleEndian16();
		int length = (int) data.getLittleEndian32();
		switch (type) {
		case CB_MONITOR_READY:
			// one General capability set: version 2, no general flags
			send(CB_CLIP_CAPS, 0, new byte[] { 1, 0, 0, 0, 1, 0, 12, 0, 2, 0, 0, 0, 0, 0, 0, 0 });
			send(CB_FORMAT_LIST, 0, new byte[0]);
			break;
		case CB_FORMAT_LIST: // short names: a 32-bit id and 32 bytes of name each
			int text = 0;
			for (int i = 0; i + 36 <= length; i += 36) {
				int id = (int) data.getLittleEndian32();
				data.skipPosition(32);
				if (id == CF_UNICODETEXT || id == CF_TEXT && text == 0) {
					text = id;
				}
			}
			textFormat = text;
			send(CB_FORMAT_LIST_RESPONSE, CB_RESPONSE_OK, new byte[0]);
			break;
		case CB_FORMAT_DATA_REQUEST:
			int id = (int) data.getLittleEndian32();
			dataHandler.reqClipboardData(id == CF_UNICODETEXT || id == CF_TEXT ? "text/plain" : null, id);
			break;
		case CB_FORMAT_DATA_RESPONSE:
			ClipboardContent content = new ClipboardContent();
			content.mimeType = "text/plain";
			if ((flags & CB_RESPONSE_OK) != 0) {
				content.text = requested == CF_UNICODETEXT ? data.getUnicodeString(length) : data.getAscllString();
			}
			dataHandler.processCopy(content, length);
			break;
		default:
			break;
		}
	}

	/** Asks the server for its clipboard's text (a Format Data Request of textFormat). */
	public void requestText() throws IOException, CryptoException {
		requested = textFormat;
		send(CB_FORMAT_DATA_REQUEST, 0, new byte[] { (byte) requested, 0, 0, 0 });
	}

	/** Answers a request of the server: the gateway holds no data of its own, so the answer fails. */
	public void refuseData() throws IOException, CryptoException {
		send(CB_FORMAT_DATA_RESPONSE, CB_RESPONSE_FAIL, new byte[0]);
	}

	private void send(int type, int flags, byte[] body) throws IOException, CryptoException {
		DataView d = new DataView(8 + body.length);
		d.setLittleEndian16(type);
		d.setLittleEndian16(flags);
		d.setLittleEndian32(body.length);
		d.setBytes(body);
		d.markEnd();
		sendData(d);
	}
}
