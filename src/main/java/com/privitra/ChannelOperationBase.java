/*
 * Base for device operations that stores the channel given by setChannel, hands out per-instance
 * counter values and builds packets with a fixed little-endian header.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public abstract class ChannelOperationBase implements DeviceOperations{
	
	protected DeviceManager channel = null;
	
	@Override
	public final void setChannel(DeviceManager channel) {
		this.channel = channel;
	}
	
	protected int counter = 5;
	
	

	/**
	 * Post-increment, so a fresh instance returns 5, then 6, then 7.
	 */
	protected final int nextCounter(){
		return counter++;
	}
	
	protected static DataView createPacket(int remainingLength, int requestId, int deviceid){
		return buildPacket( 21, 0, remainingLength, requestId, deviceid);
	}

	protected static DataView buildPacket(int len, int status, int remainingLength, int requestId, int deviceid) {
		DataView d = new DataView(len);
		// header ids
		d.setLittleEndian16(0x4472);
		d.setLittleEndian16(0x4943);
		d.setLittleEndian32(remainingLength);//length remaining
		d.setLittleEndian32(requestId);
		d.setLittleEndian32(deviceid);
		d.setLittleEndian32(status);//status
		return d;
	}
	
}
