package com.privitra;

/**
 * The devices a device operation serves, by id, and who hears of the files it creates, deletes and
 * renames.
 */
public abstract class OperationContext {
	public FileEventListener listener;

	public abstract RdpdrDevice getDevice(int deviceId);
}
