/*
 * Maps the integer operation codes of a callback to enum constants, each holding its fixed code;
 * fromValue finds a constant by code and getValue gives the code back.
 */
package net.renvatec.rdp;

import com.privitra.UnknownValueException;

public enum RemoteGuardCallbackOperation {
	RG_CB_OPT_UNKNOWN(0x00000000),
	RG_CB_OPT_ENC_PAYLOAD(0x00000001),
	RG_CB_OPT_DEC_PAYLOAD(0x00000002),
	RG_CB_OPT_VALID_ENCED_KEY(0x00000003),
	RG_CB_OPT_ENC_AUTH_DATA(0x00000004),
	RG_CB_OPT_COMP_TGS_CHSUM(0x00000005),
	RG_CB_OPT_ENC_DATA_WITH_KEY(0x00000006),
	RG_CB_OPT_DEC_DATA_WITH_KEY(0x00000007),
	RG_CB_OPT_ENC_DATA_WITH_SHARED_KEY(0x00000008),
	/**
	 * The codes run from 0 through 9 with no gaps, and each code belongs to exactly one constant.
	 */
	RG_CB_OPT_DEC_DATA_WITH_SHARED_KEY(0x00000009);

	private final int value;

	RemoteGuardCallbackOperation(int value) {
		this.value = value;
	}

	
	/**
	 * A null value and an unlisted code both throw UnknownValueException; a code of 0 returns RG_CB_OPT_UNKNOWN
	 * instead of throwing.
	 */
	public static RemoteGuardCallbackOperation fromValue(Integer value) throws UnknownValueException {
		if (value != null) {
			// values() builds a new array on each call, so every lookup checks up to all ten
			// constants in order.
			for (RemoteGuardCallbackOperation type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
		}
		throw new UnknownValueException("Unknown KerbLogonSubmitType: " + value);
	}
	
	

	public final int getValue() {
		return value;
	}
}
