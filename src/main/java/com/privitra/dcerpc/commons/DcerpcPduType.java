/*
 * Names the PDU type codes 0x00 to 0x13 and converts a received type code back to its constant by
 * a linear scan.
 */
package com.privitra.dcerpc.commons;

public enum DcerpcPduType {
    REQUEST(0x00),
    PING(0x01),
    RESPONSE(0x02),
    FAULT(0x03),
    WORKING(0x04),
    NOCALL(0x05),
    REJECT(0x06),
    ACK(0x07),
    CL_CANCEL(0x08),
    FACK(0x09),
    CANCEL_ACK(0x0A),
    BIND(0x0B),
    BIND_ACK(0x0C),
    BIND_NAK(0x0D),
    ALTER_CONTEXT(0x0E),
    ALTER_CONTEXT_RESP(0x0F),
    AUTH_3(0x10),
    SHUTDOWN(0x11),
    CO_CANCEL(0x12),
    ORPHANED(0x13);

    private int value;

    private DcerpcPduType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Any code outside 0x00 to 0x13, such as 0x14, throws IllegalStateException, so an unexpected
     * packet type fails loudly instead of giving null.
     */
    public static DcerpcPduType lookup(int num) {
        for (DcerpcPduType pduType: DcerpcPduType.values()) {
            if (pduType.getValue() == num) {
                return pduType;
            }
        }
        throw new IllegalStateException("Unknown Dcerpc PDU type: " + num);
    }
}
