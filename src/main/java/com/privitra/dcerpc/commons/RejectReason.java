/*
 * Maps reject reason codes 0x00 to 0x09 to named constants and back. getErrorCode does a map
 * lookup that can return null, while lookup scans the constants and throws.
 */
package com.privitra.dcerpc.commons;

import java.util.HashMap;
import java.util.Map;

public enum RejectReason {
    REASON_NOT_SPECIFIED(0x00),
    TEMPORARY_CONGESTION(0x01),
    LOCAL_LIMIT_EXCEEDED(0x02),
    CALLED_PADDR_UNKNOWN(0x03),
    PROTOCOL_VERSION_NOT_SUPPORTED(0x04),
    DEFAULT_CONTEXT_NOT_SUPPORTED(0x05),
    USER_DATA_NOT_READABLE(0x06),
    NO_PSAP_AVAILABLE(0x07),
    AUTHENTICATION_TYPE_NOT_RECOGNIZED(0x08),
    INVALID_CHECKSUM(0x09);

	/**
	 * Filled once in the static block after all constants exist, each code giving exactly one
	 * reason.
	 */
	private final static Map<Integer, RejectReason> VALUE_MAP;

	static
    {
    	VALUE_MAP = new HashMap<Integer, RejectReason>();
        for (RejectReason val: RejectReason.values())
        {
        	VALUE_MAP.put(val.getValue(), val);
        }
    }

	private final int value;

	private RejectReason(int value)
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
     * A code with no reason, such as 0x0A, returns null rather than throwing, so callers must
     * handle null.
     */
    public static RejectReason getErrorCode(int errorCode)
    {
        return VALUE_MAP.get(errorCode);
    }

    /**
     * Strict counterpart to getErrorCode: an unknown code such as 0x0A throws
     * IllegalStateException.
     */
    public static RejectReason lookup(int num) {
        for (RejectReason reason: RejectReason.values()) {
            if (reason.getValue() == num) {
                return reason;
            }
        }
        throw new IllegalStateException("Unknown RejectReason: " + num);
    }
}
