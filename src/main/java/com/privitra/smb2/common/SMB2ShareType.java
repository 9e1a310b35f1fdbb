/*
 * Maps the share type byte codes 1, 2 and 3 to constants, with lookup returning null for any other
 * byte.
 */
package com.privitra.smb2.common;

import java.util.HashMap;
import java.util.Map;

public enum SMB2ShareType
{
	SMB2_SHARE_TYPE_DISK((byte) 1), SMB2_SHARE_TYPE_PIPE((byte) 2), SMB2_SHARE_TYPE_PRINT((byte) 3);
	
	private byte value;
	/**
	 * Filled in the static block, which runs after all constants exist.
	 */
	private static final Map<Byte, SMB2ShareType> types = new HashMap();
	
	static
	{
		for (SMB2ShareType type : values())
		{
			types.put(new Byte(type.getValue()), type);
		}
	}
	
	private SMB2ShareType(byte value)
	{
		this.value = value;
	}
	
	public final byte getValue()
	{
		return this.value;
	}
	
	public static SMB2ShareType lookup(byte value)
	{
		return types.get(new Byte(value));
	}
}
