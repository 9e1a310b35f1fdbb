package net.renvatec.mcs;

import com.privitra.ChannelInterface;
import com.privitra.DeviceOperation;
import com.privitra.RdpdrDevice;

import net.renvatec.utils.DataView;

/**
 * A redirected device whose requests a DeviceOperation serves (the drive, the smart card).
 */
public abstract class AbstractDevice extends RdpdrDevice {
	@Override
	public abstract DeviceOperation getOperationInstance();

	/** Data the server sends about the device beyond its announce reply; none is kept. */
	public void parseExtraData(DataView data, int len) {
	}

	/** The browser channel the device talks through, if any. */
	public ChannelInterface getChannel() {
		return null;
	}
}
