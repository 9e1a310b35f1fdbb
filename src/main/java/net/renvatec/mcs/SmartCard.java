/*
 * Registers a smart card device, type 32 named SCARD, that offers nothing: no operation instance,
 * no device data, zero data length, and extra data is ignored.
 */
package net.renvatec.mcs;

import com.privitra.DeviceOperation;

import net.renvatec.utils.DataView;

/**
 * Smart card is not supported yet
 */
public class SmartCard extends AbstractDevice {

	public SmartCard() {
		super();
		deviceType = 32; // RDPDR_DTYP_SMARTCARD
		dosName = "SCARD";
	}

    @Override
    public DeviceOperation getOperationInstance() {
        return null;
    }

    @Override
    public byte[] getDeviceData() {
        return null;
    }

    @Override
    public int getDeviceDataLength() {
        return 0;
    }

    @Override
    public void parseExtraData(DataView data, int len) {
    }
}
