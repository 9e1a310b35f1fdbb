package com.privitra;

import net.renvatec.utils.DataView;

/**
 * What a redirected device does with the server's I/O requests (the rdpdr channel calls these).
 * A device that does not serve a request answers STATUS_INVALID_DEVICE_REQUEST.
 */
public interface DeviceOperations {
	int STATUS_INVALID_DEVICE_REQUEST = 0xC0000010;

	/** The device joined the session's device list. */
	default void setChannel(DeviceManager manager) {
	}

	/** IRP_MJ_CREATE: the status and the file id. */
	default int[] create(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int createDisposition,
			int createOptions, String path) {
		return new int[] { STATUS_INVALID_DEVICE_REQUEST, 0 };
	}

	/** IRP_MJ_CLOSE: the status. */
	default int closeFile(int fileId) {
		return 0;
	}

	/** IRP_MJ_READ into buf; len[0] is the length asked and becomes the length read. */
	default int read(int fileId, int[] len, long offset, byte[] buf) {
		len[0] = 0;
		return STATUS_INVALID_DEVICE_REQUEST;
	}

	/** IRP_MJ_WRITE of len bytes of data from pos. */
	default int write(int fileId, int len, long offset, byte[] data, int pos) {
		return STATUS_INVALID_DEVICE_REQUEST;
	}

	/** IRP_MJ_DEVICE_CONTROL: the whole completion, or null when it is answered later. */
	default DataView deviceControl(int ioctl, int deviceId, int completionId, DataView input) {
		DataView v = new DataView(21);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(0x4943);
		v.setLittleEndian32(deviceId);
		v.setLittleEndian32(completionId);
		v.setLittleEndian32(STATUS_INVALID_DEVICE_REQUEST);
		v.setLittleEndian32(0);
		v.setByte(0);
		v.markEnd();
		return v;
	}

	/** The session ends. */
	default void dispose() {
	}
}
