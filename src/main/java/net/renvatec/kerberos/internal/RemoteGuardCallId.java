/*
 * Pairs remote guard call identifiers with a numeric code and a display name; fromValue and
 * fromName scan the constants linearly and return INVALID rather than null on no match, so callers
 * need no null check.
 */
package net.renvatec.kerberos.internal;

public enum RemoteGuardCallId {
	MINIMUM(0x00000000, "RemoteCallGenericMinimum"),
	MAXIMUM(0x000000ff, "RemoteCallGenericMaximum"),
	KERB_NEGOTIATE_VERSION(0x00000100, "RemoteCallKerbNegotiateVersion"),
	KERB_CREATE_AP_REQ_AUTHENTICATOR(0x00000103, "RemoteCallKerbCreateApReqAuthenticator"),
	KERB_DECRYPT_AP_REPLY(0x00000104, "RemoteCallKerbDecryptApReply"),
	KERB_UNPACK_KDC_REPLY_BODY(0x00000105, "RemoteCallKerbUnpackKdcReplyBody"),
	KERB_COMPUTE_TGS_CHECKSUM(0x00000106, "RemoteCallKerbComputeTgsChecksum"),
	KERB_BUILD_ENCRYPTED_AUTH_DATA(0x00000107, "RemoteCallKerbBuildEncryptedAuthData"),
	KERB_PACK_AP_REPLY(0x00000108, "RemoteCallKerbPackApReply"),
	NTLM_NEGOTIATE_VERSION(0x00000200, "RemoteCallNtlmNegotiateVersion"),
	INVALID(0x0000FFFF, "RemoteCallInvalid");
	
	private final int value;
	/**
	 * Lookup key for fromName, distinct from the enum's own name(), which gives
	 * KERB_NEGOTIATE_VERSION rather than RemoteCallKerbNegotiateVersion; matching uses equals, so
	 * case must agree.
	 */
	private final String name;

	RemoteGuardCallId(int value, String name){
        this.value = value;
        this.name = name;
     }
	
	public final int getValue() {
		return value;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Matches exact codes only: 0x50 lies between MINIMUM and MAXIMUM yet maps to INVALID.
	 */
	public static RemoteGuardCallId fromValue(int value) {
		for (RemoteGuardCallId type : values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return INVALID;
	}
	
	public static RemoteGuardCallId fromName(String name) {
		if (name != null) {
			for (RemoteGuardCallId type : values()) {
				if (type.getName().equals(name)) {
					return type;
				}
			}
		}
		return INVALID;
	}
	
}
