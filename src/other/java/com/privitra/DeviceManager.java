package com.privitra;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.renvatec.mcs.AbstractDevice;

/**
  * Keeps the redirected devices and hands out their device ids.
  */
public final class DeviceManager {

    ArrayList<AbstractDevice> devices = new ArrayList<AbstractDevice>();
    public Path dataPath;
    public PrinterManager printerManager;
    public ChannelManager channelManager;
    String hostName;
    private int nextDeviceId = 1;

    public DeviceManager(String hostName, Path dataPath) {
        super();
        this.hostName = hostName;
        // A null host name falls back to "localhost".
        if (this.hostName == null) {
            this.hostName = "localhost";
        }
        this.dataPath = dataPath;
	}

    /**
     * Adds a device; returns null if it was already added.
     * Printers (type 4) are named PRN2, PRN3, ... in list order.
     */
    final AbstractDevice addDevice(AbstractDevice device) {
        // Duplicates are found with equals and return null without using up a device id.
        if (devices.indexOf(device) != -1) {
            return null;
        } else {
            // Ids start at 1, rise by one per added device and are never reused.
            device.deviceId = nextDeviceId++;
        }
		DeviceOperation operationInstance;
        // The operation is attached before the device becomes visible in the list.
        if ((operationInstance = device.getOperationInstance()) != null)
                operationInstance.attach(this);
        devices.add(device);
        // Printer names are recomputed over the whole list on every add, so the first printer is
        // PRN2, the next PRN3, and so on.
        int printerCount = 2;
        for (AbstractDevice device1 : devices)
        	if (device1.deviceType == 4)
                device1.dosName = "PRN" + (printerCount++);
        return device;
    }

    /**
     * Returns the devices of type 32.
     */
    final AbstractDevice[] getPrimaryDevices() {
        List<AbstractDevice> list = new ArrayList<AbstractDevice>();
        for (AbstractDevice device : devices) {
            if (device.deviceType == 32) {
                list.add(device);
            }
        }
        return list.toArray(new AbstractDevice[list.size()]);
    }

    /**
     * Returns the devices of every type other than 32.
     */
    final AbstractDevice[] getSecondaryDevices() {
        List<AbstractDevice> list = new ArrayList<AbstractDevice>();
        for (AbstractDevice device : devices) {
            if (device.deviceType != 32) {
                list.add(device);
            }
        }
        return list.toArray(new AbstractDevice[list.size()]);
    }

    /**
     * Finds a device by its id, or returns null.
     */
    public final AbstractDevice getDeviceById(int deviceId) {
        int size = devices.size();
        // Returns the first device with a matching id.
        for (int i = 0; i < size; i++)
            if (devices.get(i).deviceId == deviceId)
                return devices.get(i);
        return null;
    }
}
