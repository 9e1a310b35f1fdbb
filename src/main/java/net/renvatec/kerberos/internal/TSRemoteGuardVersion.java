/*
 * Maps remote guard version codes to constants, with UNKNOWN as the result for null or unlisted
 * input.
 */
package net.renvatec.kerberos.internal;

public enum TSRemoteGuardVersion {
	TS_REMOTE_GUARD_V1(0x0),
	TS_REMOTE_GUARD_V2(0x1),
	/**
	 * Its -1 is also a listed code, so fromValue(-1) returns UNKNOWN from inside the loop.
	 */
	UNKNOWN(-1);
	
	private final int value;

	TSRemoteGuardVersion(int value) {
        this.value = value;
     }
	
	public static TSRemoteGuardVersion fromValue(Integer value) {
		if (value != null) {
			for (TSRemoteGuardVersion type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}
	
	public final int getValue() {
		return value;
	}
	
}
