package com.privitra;

import net.renvatec.utils.DataView;

/**
 * A smart card reader of the session. Its device control relays the server's smart card call
 * (its input buffer) through sendResponse, with the completion id, device id and control code, and
 * is answered later.
 */
public interface SmartCardListener extends DeviceOperation {
	int[] queryState(int context, int card, int state, int protocol, int atrLength, int readerLength, String reader);

	int release(int context);

	int transmit(int card, int[] length, long protocol, byte[] data);

	int control(int card, int code, long protocol, byte[] data, int length);

	/** Sends the bytes from the position on, with 14 bytes before it free for the header. */
	DataView sendResponse(int completionId, int deviceId, int ioctl, DataView data);

	@Override
	default DataView deviceControl(int ioctl, int deviceId, int completionId, DataView input) {
		int length = input.getEnd() - input.getPosition();
		DataView v = new DataView(14 + length);
		v.setPosition(14);
		v.setBytes(input.getData(), input.getPosition(), length);
		v.markEnd();
		v.setPosition(14);
		return sendResponse(completionId, deviceId, ioctl, v);
	}
}
