package com.privitra;

import com.privitra.websocket.handler.RdpHandler;

import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The session's redirected devices: their ids, the PRNn names of the printers, the client name and
 * the folder the drive and the printer write to.
 */
public final class DeviceManager extends OperationContext {
    ArrayList<RdpdrDevice> devices      = new ArrayList<RdpdrDevice>();
    String            computerName;
    public Path rootPath;
    private int               nextDeviceId = 1;
    /** Told when the user has logged on, before the devices are announced. */
    public SmartCardContext   smartCardContext;
    /** The session told of merged print jobs. */
    public RdpHandler         handler;

    /**
     * A null host name becomes "localhost".
     */
    public DeviceManager(String hostName, Path rootDir) {
        this.computerName = hostName;
        if (this.computerName == null) {
            this.computerName = "localhost";
        }
        this.rootPath = rootDir;
    }

    /**
     * Each device adds 20 bytes plus its own data length. Devices with 8 and 0 bytes give 48. A
     * null array throws.
     */
    public static int totalDeviceDataLength(RdpdrDevice[] deviceArray) {
        int total = 0;
        int count = deviceArray.length;
        for (int i = 0; i < count; i++) {
            RdpdrDevice device = deviceArray[i];
            total += 20 + device.getDeviceDataLength();
        }

        return total;
    }

    final RdpdrDevice addDevice(RdpdrDevice device) {
        // An already-listed device (by equals) returns null without consuming an id.
        if (devices.indexOf(device) != -1)
            return null;

        // Ids start at 1, only increase and are never reused.
        device.deviceId = (nextDeviceId++);

        DeviceOperations operation;
        if ((operation = device.getOperationInstance()) != null)
            operation.setChannel(this);

        devices.add(device);
        // The first printer is PRN2. Earlier printers keep their names because list order is
        // stable.
        int printerIndex = 2;

        // printers are renumbered PRN2, PRN3, ... in list order
        for (RdpdrDevice existing : this.devices) {
            if (existing.deviceType == RdpdrDevice.RDPDR_DTYP_PRINT) {
                existing.dosName = ("PRN" + printerIndex++);
            }
        }

        return device;
    }

    /**
     * Linear search. Returns null when no device has that id.
     */
    public final RdpdrDevice getDeviceById(int deviceId) {
        int i = devices.size();
        for (int j = 0; j < i; j++) {
            if (devices.get(j).deviceId == deviceId) {
                return devices.get(j);
            }
        }
        return null;
    }

    public final RdpdrDevice findDevice(int deviceId) {
        return getDeviceById(deviceId);
    }

    @Override
    public final RdpdrDevice getDevice(int deviceId) {
        return getDeviceById(deviceId);
    }
}
