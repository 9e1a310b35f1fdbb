/*
 * Maps Kerberos logon submit type codes to constants and back; fromValue scans every constant for
 * a matching code.
 */
package net.renvatec.kerberos.internal;

import com.privitra.UnknownValueException;

public enum KerbLogonSubmitType {
	KERB_INTERACTIVE_LOGON(2), 
	KERB_SMARTCARD_LOGON(6), 
	KERB_WORKSTATION_UNLOCK_LOGON(7),
	KERB_SMARTCARD_UNLOCK_LOGON(8), 
	KERB_PROXY_LOGON(9), 
	KERB_TICKET_LOGON(10),
	KERB_TICKET_UNLOCK_LOGON(11), 
	KERB_S4U_LOGON(12), 
	KERB_CERTIFICATE_LOGON(13), 
	KERB_CERTIFICATE_S4U_LOGON(14),
	KERB_CERTIFICATE_UNLOCK_LONGON(15),
	KERB_NO_ELEVATION_LOGON(0x53),
	KERB_LUID_LOGON(0x54);


	/**
	 * Fixed code for each constant, read through getValue and matched by fromValue.
	 */
	private final int value;

	KerbLogonSubmitType(int value) {
		this.value = value;
	}

	/**
	 * Both a null value and an unlisted code throw UnknownValueException; callers never receive null.
	 */
	public static KerbLogonSubmitType fromValue(Integer value) throws UnknownValueException {
		if (value != null) {
			for (KerbLogonSubmitType type : values()) {
				// The Integer argument is unboxed here, so codes compare as ints; only non-null
				// values reach this loop.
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
