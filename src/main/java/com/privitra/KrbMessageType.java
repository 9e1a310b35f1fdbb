package com.privitra;

import java.util.HashMap;
import java.util.Map;

public enum KrbMessageType {
    UNKNOWN(0),
    KRB_AS_REQ(10),
    KRB_AS_REP(11),
    KRB_TGS_REQ(12),
    KRB_TGS_REP(13),
    KRB_AP_REQ(14),
    KRB_AP_REP(15),
    KRB_SAFE(20),
    KRB_PRIV(21),
    KRB_CRED(22),
    KRB_CRED_ENC_PART(29),
    KRB_ERROR(30);

    private final int value;

    private KrbMessageType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final String getName() {
        return this.name();
    }

    /**
     * Reverse lookup from wire value to constant, filled once when the class loads.
     */
    private static final Map<Integer, KrbMessageType> VALUE_MAP = new HashMap<>();

    static {
        for (KrbMessageType krbMessageType : values())
            VALUE_MAP.put(krbMessageType.getValue(), krbMessageType);
    }

    /**
     * Unlisted values return UNKNOWN, never null. For example, fromValue(16) gives UNKNOWN.
     */
    public static KrbMessageType fromValue(int value) {
        KrbMessageType krbMessageType = VALUE_MAP.get(value);
        if (krbMessageType == null)
            krbMessageType = KrbMessageType.UNKNOWN;

        return krbMessageType;
    }
}
