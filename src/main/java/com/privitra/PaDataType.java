package com.privitra;

import java.util.HashMap;
import java.util.Map;

public enum PaDataType {
    UNKNOWN(-1),
    
    PA_TGS_REQ(1),
    
    PA_ENC_TIMESTAMP(2),
    
    PA_ETYPE_INFO(11),
    
    PA_PK_AS_REQ_OLD(14),
    
    PA_PK_AS_REP_OLD(15),
    
    PA_PK_AS_REQ(16),
    
    PA_PK_AS_REP(17),
    
    PA_ETYPE_INFO2(18),
    
    /**
     * 0x80 is 128.
     */
    PA_PAC_REQUEST(0x80);

    private final int value;

    private PaDataType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final String getName() {
        return this.name();
    }

    /**
     * Reverse lookup from wire value to constant. UNKNOWN's own -1 is included.
     */
    private static final Map<Integer, PaDataType> VALUE_MAP = new HashMap<Integer, PaDataType>();

    static {
        for (PaDataType krbPaDataType : values())
            VALUE_MAP.put(krbPaDataType.getValue(), krbPaDataType);
    }

    /**
     * Unlisted values such as 3 return UNKNOWN, never null, and so does -1.
     */
    public static PaDataType fromValue(int value) {
        PaDataType paDataType = VALUE_MAP.get(value);
        if (paDataType == null)
            paDataType = PaDataType.UNKNOWN;

        return paDataType;
    }
}
