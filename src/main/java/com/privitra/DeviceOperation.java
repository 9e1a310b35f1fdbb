package com.privitra;

/**
 * attach is called by DeviceManager.addDevice when the device is registered.
 */
public interface DeviceOperation extends DeviceOperations {
    public abstract void attach(DeviceManager manager);

    public abstract void detach();

    @Override
    default void setChannel(DeviceManager manager) {
        attach(manager);
    }
}
