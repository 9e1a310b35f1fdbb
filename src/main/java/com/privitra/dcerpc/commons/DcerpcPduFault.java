/*
 * Maps DCE/RPC fault status codes to named constants and turns a received status back into a
 * constant. Codes with the high bit set are stored as negative longs, so a 32-bit status read as a
 * signed int and widened to long finds its constant in the static map. fromValue never returns
 * null. Any unmapped status becomes UNKNOWN.
 */
package com.privitra.dcerpc.commons;

import java.util.HashMap;
import java.util.Map;

public enum DcerpcPduFault {
    UNKNOWN(0),
    // DCERPCPDU FAULT VALUE: fault status (4bytes)
    NCA_S_FAULT_OTHER(0x00000001),
    NCA_S_FAULT_ACCESS_DENIED(0x00000005),
    NCA_S_FAULT_NDR(0x000006f7),
    NCA_S_FAULT_CANT_PERFORM(0x000006d8),

    // vendor specific faults
    NCA_S_FAULT_INT_DIV_BY_ZERO(0x1c000001),
    NCA_S_FAULT_ADDR_ERROR(0x1c000002),
    NCA_S_FAULT_FP_DIV_ZERO(0x1c000003),
    NCA_S_FAULT_FP_UNDERFLOW(0x1c000004),
    NCA_S_FAULT_FP_OVERFLOW(0x1c000005),
    NCA_S_FAULT_INVALID_TAG(0x1c000006),
    NCA_S_FAULT_INVALID_BOUND(0x1c000007),
    NCA_RPC_VERSION_MISMATCH(0x1c000008),
    NCA_UNSPEC_REJECT(0x1c000009),
    NCA_S_BAD_ACTID(0x1c00000a),
    NCA_WHO_ARE_YOU_FAILED(0x1c00000b),
    NCA_MANAGER_NOT_ENTERED(0x1c00000c),
    NCA_S_FAULT_CANCEL(0x1c00000d),
    NCA_S_FAULT_ILL_INST(0x1c00000e),
    NCA_S_FAULT_FP_ERROR(0x1c00000f),
    NCA_S_FAULT_INT_OVERFLOW(0x1c000010),
    NCA_S_FAULT_PIPE_EMPTY(0x1c000014),
    NCA_S_FAULT_PIPE_CLOSED(0x1c000015),
    NCA_S_FAULT_PIPE_ORDER(0x1c000016),
    NCA_S_FAULT_PIPE_DISCIPLINE(0x1c000017),
    NCA_S_FAULT_PIPE_COMM_ERROR(0x1c000018),
    NCA_S_FAULT_PIPE_MEMORY(0x1c000019),
    NCA_S_FAULT_CONTEXT_MISMATCH(0x1c00001a),
    NCA_S_FAULT_REMOTE_NO_MEMORY(0x1c00001b),
    NCA_INVALID_PRES_CONTEXT_ID(0x1c00001c),
    NCA_UNSUPPORTED_AUTHN_LEVEL(0x1c00001d),
    NCA_INVALID_CHECKSUM(0x1c00001f),
    NCA_INVALID_CRC(0x1c000020),
    NCS_S_FAULT_USER_DEFINED(0x1c000021),
    NCA_S_FAULT_TX_OPEN_FAILED(0x1c000022),
    NCA_S_FAULT_CODESET_CONV_ERROR(0x1c000023),
    NCA_S_FAULT_OBJECT_NOT_FOUND(0x1c000024),
    NCA_S_FAULT_NO_CLIENT_STUB(0x1c000025),

    // generic RPC error codes
    NCA_OP_RNG_ERROR(0x1c010002),
    NCA_UNK_IF(0x1c010003),
    NCA_WRONG_BOOT_TIME(0x1c010006),
    NCA_S_YOU_CRASHED(0x1c010009),
    NCA_PROTO_ERROR(0x1c01000b),
    NCA_OUT_ARGS_TOO_BIG(0x1c010013),
    NCA_SERVER_TOO_BUSY(0x1c010014),
    NCA_UNSUPPORTED_TYPE(0x1c010017),

    // generic COM error codes
    E_NOTIMPL(0x80004001L - 0x100000000L),
    E_POINTER(0x80004003L - 0x100000000L),
    E_AOBRT(0x80004004L - 0x100000000L),
    E_UNEXPECTED(0x8000ffffL - 0x100000000L),

    RPC_E_SERVERFAULT(0x80010105L - 0x100000000L),
    RPC_E_DISCONNECTED(0x80010108L - 0x100000000L),
    RPC_E_INVALID_IPID(0x80010113L - 0x100000000L),
    RPC_E_TIMEOUT(0x8001011fL - 0x100000000L),

    DISP_E_MEMBERNOTFOUND(0x80020003L - 0x100000000L),
    DISP_E_UNKNOWNNAME(0x80020006L - 0x100000000L),
    DISP_E_BADPARAMCOUNT(0x8002000EL - 0x100000000L),

    CBA_E_MALFORMED(0x8004cb00L - 0x100000000L),
    CBA_E_UNKNOWNOBJECT(0x8004cb01L - 0x100000000L),
    CBA_E_INVALIDID(0x8004cb05L - 0x100000000L),
    CBA_E_INVALIDCOOKIE(0x8004cb09L - 0x100000000L),
    CBA_E_QOSTYPEUNSUPPORTED(0x8004cb0bL - 0x100000000L),
    CBA_E_QOSVALUEUNSUPPORTED(0x8004cb0cL - 0x100000000L),
    CBA_E_NOTAPPLICABLE(0x8004cb0fL - 0x100000000L),
    CBA_E_LIMITVIOLATION(0x8004cb12L - 0x100000000L),
    CBA_E_QOSTYPENOTAPPLICABLE(0x8004cb13L - 0x100000000L),
    CBA_E_OUTOFPARTNERACCOS(0x8004cb18L - 0x100000000L),
    CBA_E_FLAGUNSUPPORTED(0x8004cb1cL - 0x100000000L),
    CBA_E_FRAMECOUNTUNSUPPORTED(0x8004cb23L - 0x100000000L),
    CBA_E_MODECHANGE(0x8004cb25L - 0x100000000L),

    E_OUTOFMEMORY(0x8007000eL - 0x100000000L),
    E_INVALIDARG(0x80070057L - 0x100000000L),

    RPC_S_PROCNUM_OUT_OF_RANGE(0x800706d1L - 0x100000000L),

    OR_INVALID_OXID(0x80070776L - 0x100000000L);

    private final long value;

    /**
     * Keyed by Long, so lookups must pass a long and not an int, because a boxed Integer would
     * never equal a Long key.
     */
    private static final Map<Long, DcerpcPduFault> VALUE_MAP;

    static {
        VALUE_MAP = new HashMap<Long, DcerpcPduFault>();
        for(DcerpcPduFault value : DcerpcPduFault.values()) {
            VALUE_MAP.put(value.getValue(), value);
        }
    }

    private DcerpcPduFault(long value) {
        this.value = value;
    }

    public final long getValue() {
        return value;
    }

    @Override
    public final String toString() {
        // Gives names such as "nca_s_fault_access_denied" rather than the constant's usual
        // upper-case name.
        return this.name().toLowerCase();
    }

    /**
     * An unknown status maps to UNKNOWN, as does 0, which is UNKNOWN's own value. An unsigned
     * reading such as 0x80004001L has no entry and also gives UNKNOWN.
     */
    public static DcerpcPduFault fromValue(long errorCode) {
        DcerpcPduFault errorType = VALUE_MAP.get(errorCode);
        if (errorType == null) {
            return UNKNOWN;
        }
        return errorType;
    }
}
