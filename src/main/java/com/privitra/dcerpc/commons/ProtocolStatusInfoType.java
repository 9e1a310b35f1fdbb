/*
 * Names the two protocol status info types, basic 0x00 and extended 0x01. lookup converts a code
 * back to its constant and throws IllegalStateException for any other code, such as 2.
 */
package com.privitra.dcerpc.commons;

public enum ProtocolStatusInfoType {
	PROTOCOLSTATUS_INFO_BASIC(0x00),
	PROTOCOLSTATUS_INFO_EXTENDED(0x01);

	private int value;

	private ProtocolStatusInfoType(int value)
	{
		this.value = value;
	}

	public final int getValue()
	{
		return value;
	}

    public static ProtocolStatusInfoType lookup(int num) {
        for (ProtocolStatusInfoType psiType : ProtocolStatusInfoType.values()) {
            if (psiType.getValue() == num) {
                return psiType;
            }
        }
        throw new IllegalStateException("Unknown Protocol Status Info Type: " + num);
    }
}
