/*
 * Builds a PA_PK_AS_REQ pre-authentication message around a principal name. It is encode-only:
 * decodeBody reads nothing back.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;


public final class PaPkAsRequest extends KerberosMessage {

    /**
     * Must be non-null before encode, since encode calls toDerSequence on it.
     */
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
        DerWriter versionStream = new DerWriter();
        // protocolVersion comes from KerberosMessage; the constructor sets only messageType.
        versionStream.writeInteger(BigInteger.valueOf(protocolVersion));
        DerWriter bodyStream = new DerWriter();
        bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0), versionStream);
        DerWriter typeStream = new DerWriter();
        typeStream.writeInteger(BigInteger.valueOf(messageType));
        bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 1), typeStream);
        // Unlike [0] and [1], the principal's bytes go in already DER-encoded rather than through
        // a DerWriter.
        bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 2), request.toDerSequence().getEncoded());
        DerWriter sequenceStream = new DerWriter();
        // This wrap runs last so the SEQUENCE length covers all three tagged fields.
        sequenceStream.writeTagged((byte) 0x30, bodyStream);
        return sequenceStream.toByteArray();
    }

    /**
     * Nothing is read back; source is ignored.
     */
    @Override
    public final void decodeBody(byte[] source) throws KerberosException, IOException {
    }
}
