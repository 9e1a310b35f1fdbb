/*
 * Maps authentication level codes 0x00 to 0x06 to named constants and back. Callers can convert a
 * code either leniently through the map or strictly through a linear scan that throws.
 */
package com.privitra.dcerpc.commons;

import java.util.HashMap;
import java.util.Map;

public enum AuthenticationLevel {
    RPC_C_AUTHN_LEVEL_DEFAULT(0x00),
    RPC_C_AUTHN_LEVEL_NONE(0x01),
    RPC_C_AUTHN_LEVEL_CONNECT(0x02),
    RPC_C_AUTHN_LEVEL_CALL(0x03),
    RPC_C_AUTHN_LEVEL_PKT(0x04),
    RPC_C_AUTHN_LEVEL_PKT_INTEGRITY(0x05),
    RPC_C_AUTHN_LEVEL_PKT_PRIVACY(0x06);

	/**
	 * Built once in the static block after all constants exist, so each code points to exactly one
	 * constant.
	 */
	private final static Map<Integer, AuthenticationLevel> VALUE_MAP;

	static
    {
    	VALUE_MAP = new HashMap<Integer, AuthenticationLevel>();
        for (AuthenticationLevel val: AuthenticationLevel.values())
        {
        	VALUE_MAP.put(val.getValue(), val);
        }
    }

	private final int value;

	private AuthenticationLevel(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }

    public final boolean is(int other)
    {
        return (this.value == other) ? true : false;
    }

    /**
     * Returns null for a code with no constant, for example 7, so callers must check for null.
     */
    public static AuthenticationLevel getErrorCode(int errorCode)
    {
    	return VALUE_MAP.get(errorCode);
    }

    /**
     * Unlike getErrorCode, an unknown code such as 7 throws IllegalStateException instead of
     * returning null.
     */
    public static AuthenticationLevel lookup(int num) {
        for (AuthenticationLevel suite: AuthenticationLevel.values()) {
            if (suite.getValue() == num) {
                return suite;
            }
        }
        throw new IllegalStateException("Unknown AuthenticationLevel: " + num);
    }
}
