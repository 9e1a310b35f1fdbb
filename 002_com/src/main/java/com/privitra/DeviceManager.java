package com.privitra;

import java.nio.file.Path;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractDevice;

public final class DeviceManager {
    ArrayList<AbstractDevice> devices      = new ArrayList<AbstractDevice>();
    String            hostName;
    public Path rootPath;
    private int               nextDeviceId = 1;
    public ChannelHub         channelHub;
    public RdpSessionRunner       settings;

    /**
     * A null host name becomes "localhost".
     */
    public DeviceManager(String hostName, Path rootDir) {
        this.hostName = hostName;
        if (this.hostName == null) {
            this.hostName = "localhost";
        }
        this.rootPath = rootDir;
    }

    /**
     * Each device adds 20 bytes plus its own data length. Devices with 8 and 0 bytes give 48. A
     * null array throws.
     */
    public static int totalDeviceDataLength(AbstractDevice[] deviceArray) {
        int i = 0;
        int j = deviceArray.length;
        for (int i1 = 0; i1 < j; i1++) {
            AbstractDevice device = deviceArray[i1];
            i += 20 + device.getDeviceDataLength();
        }

        return i;
    }

    final AbstractDevice addDevice(AbstractDevice device) {
        // An already-listed device (by equals) returns null without consuming an id.
        if (devices.indexOf(device) != -1)
            return null;

        // Ids start at 1, only increase and are never reused.
        device.deviceId = (nextDeviceId++);

        DeviceOperation operation;
        if ((operation = device.getOperationInstance()) != null)
            operation.attach(this);

        devices.add(device);
        // The first printer is PRN2. Earlier printers keep their names because list order is
        // stable.
        int printerIndex = 2;

        // printers are renumbered PRN2, PRN3, ... in list order
        for (AbstractDevice existing : this.devices) {
            if (existing.deviceType == 4) {
                existing.dosName = ("PRN" + printerIndex++);
            }
        }

        return device;
    }

    /**
     * Linear search. Returns null when no device has that id.
     */
    public final AbstractDevice getDeviceById(int deviceId) {
        int i = devices.size();
        for (int j = 0; j < i; j++) {
            if (((AbstractDevice) devices.get(j)).deviceId == deviceId) {
                return (AbstractDevice) devices.get(j);
            }
        }
        return null;
    }
}
