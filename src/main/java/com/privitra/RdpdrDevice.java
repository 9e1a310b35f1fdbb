/*
 * Abstract device description carrying an id, a type code from the listed constants, a DOS name
 * and a write delay; subclasses supply the device data and the operations object.
 */
package com.privitra;

public abstract class RdpdrDevice {

	
	public static final int RDPDR_DTYP_PRINT = 4;
	public static final int RDPDR_DTYP_FILESYSTEM = 0x8;
	public static final int RDPDR_DTYP_SMARTCARD = 0x20;
	
	public transient int deviceId;

	public transient int deviceType;

	public String dosName;

	public int writeDelay;

	
	public abstract byte[] getDeviceData();
	
	public abstract int getDeviceDataLength();

	protected static int _id = 0;
	
	public abstract DeviceOperations getOperationInstance();
	@Override
	public String toString(){
		return "dos name:" + dosName + " type:"+deviceType + " id:"+deviceId;
	}
}
