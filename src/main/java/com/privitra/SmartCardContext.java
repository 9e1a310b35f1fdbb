package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The session's card reader on the rdpdr channel: announced (alone, in a Client Device List
 * Announce) when the user has logged on, and the browser's answers to the server's smart card
 * calls sent back as their Device Control Responses (MS-RDPEFS 2.2.1.5.5). An answer is the call's
 * completion id (LE32) and its output buffer; completion id 0xFFFFFFFF answers no call.
 */
public class SmartCardContext implements DataSender {
	private static final Logger logger = Logger.getLogger(SmartCardContext.class.getName());
	private final DeviceRedirectionChannel channel;
	private final DeviceManager manager;
	private final RdpdrDevice card;

	public SmartCardContext(DeviceRedirectionChannel channel, DeviceManager manager, RdpdrDevice card) {
		this.channel = channel;
		this.manager = manager;
		this.card = card;
	}

	public void onLogon() {
		manager.addDevice(card);
		DataView v = new DataView(28);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(0x4441); // PAKID_CORE_DEVICELIST_ANNOUNCE
		v.setLittleEndian32(1);
		v.setLittleEndian32(card.deviceType);
		v.setLittleEndian32(card.deviceId);
		v.setAscllString(card.dosName, 8);
		v.setLittleEndian32(0);
		v.markEnd();
		try {
			channel.sendData(v);
		} catch (IOException | CryptoException e) {
			logger.warning("Smart card not announced: " + e);
		}
	}

	@Override
	public void sendData(DataView answer) throws IOException {
		int completionId = (int) answer.getLittleEndian32();
		int length = answer.getEnd() - answer.getPosition();
		if (completionId == -1) {
			logger.warning("The browser answered no smart card call: " + length + " bytes");
			return;
		}
		DataView v = new DataView(20 + length);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(0x4943); // PAKID_CORE_DEVICE_IOCOMPLETION
		v.setLittleEndian32(card.deviceId);
		v.setLittleEndian32(completionId);
		v.setLittleEndian32(0);
		v.setLittleEndian32(length);
		v.setBytes(answer.getData(), answer.getPosition(), length);
		v.markEnd();
		try {
			channel.sendData(v);
		} catch (CryptoException e) {
			throw new IOException(e);
		}
	}
}
