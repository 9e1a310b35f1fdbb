package com.privitra;

import net.renvatec.utils.DataView;

/**
 * The file requests of the rdpdr channel beyond create, read, write and close: information,
 * volume, directory and lock (the drive serves them all; a printer none).
 */
public interface PrinterOperations extends DeviceOperations {
	/** IRP_MJ_QUERY_INFORMATION: the whole completion. */
	DataView queryInformation(int fileId, int infoClass, int deviceId, int completionId);

	/** IRP_MJ_SET_INFORMATION with the request's buffer: the status. */
	int setInformation(int fileId, int infoClass, DataView data);

	/** IRP_MJ_QUERY_VOLUME_INFORMATION: the whole completion. */
	DataView queryVolumeInformation(int fileId, int infoClass, int deviceId, int completionId);

	/** IRP_MN_QUERY_DIRECTORY; path (with the pattern) only on the first query: the whole completion. */
	DataView queryDirectory(int fileId, int infoClass, String path, int deviceId, int completionId);

	/** IRP_MJ_LOCK_CONTROL: the status of one lock. */
	int lock();
}
