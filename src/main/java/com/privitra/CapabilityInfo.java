package com.privitra;

/**
 * One capability set of the server's Demand Active PDU: its type and its bytes (header included).
 */
public class CapabilityInfo {
	public final int type;
	public final byte[] data;

	public CapabilityInfo(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}
}
