package com.privitra;

/**
 * attach is called by DeviceManager.addDevice when the device is registered.
 */
public interface DeviceOperation {
    public abstract void attach(DeviceManager manager);

    public abstract void detach();
}
