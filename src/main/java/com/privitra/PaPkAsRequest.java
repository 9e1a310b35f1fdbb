package com.privitra;

import java.io.IOException;
import java.math.BigInteger;


public final class PaPkAsRequest extends KerberosMessage {

    private PrincipalName request;

    public PaPkAsRequest(PrincipalName request) {
        messageType = PaDataType.PA_PK_AS_REQ.getValue();
        this.request = request;
    }

    /**
     * Builds SEQUENCE { [0] INTEGER pvno, [1] INTEGER msgType, [2] principal }. msgType holds the
     * PA_PK_AS_REQ pre-authentication value.
     */
    public final byte[] encode() throws IOException {
        DerWriter w1 = new DerWriter();
        w1.writeInteger(BigInteger.valueOf(protocolVersion));
        DerWriter w2 = new DerWriter();
        w2.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0), w1);
        DerWriter w3 = new DerWriter();
        w3.writeInteger(BigInteger.valueOf(messageType));
        w2.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 1), w3);
        w2.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 2), request.toDerSequence().getEncoded());
        DerWriter w0 = new DerWriter();
        w0.writeTagged((byte) 0x30, w2);
        return w0.toByteArray();
    }

    /**
     * Nothing is read back; source is ignored.
     */
    @Override
    public final void decodeBody(byte[] source) throws KerberosException, IOException {
    }
}
