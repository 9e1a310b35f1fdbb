package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Encodes an AP-REQ. decode reads nothing, so instances are only built locally.
 */
public final class ApRequest implements KrbEncodable {
    private int         pvno        = 5;
    private int         msgType     = KrbMessageType.KRB_AP_REQ.getValue();
    private ApOptions   apOptions;
    private Ticket      ticket;
    public Authenticator authenticator;
    public KdcRequestBody requestBody;

    public ApRequest() {

    }

    public ApRequest(KrbRequestContext ctxt) throws DvcException, IOException {
        this.apOptions = new ApOptions();
        // ctxt must be a KrbClientContext, otherwise a ClassCastException is thrown.
        this.ticket = ((KrbClientContext)ctxt).ticket;
        
    }

    public ApRequest(KrbContext ctxt, ApOptions apOptions)
            throws DvcException, IOException {
        this.apOptions = apOptions;
        this.ticket = ((KrbClientContext)ctxt).ticket;
    }

    

    @Override
    public Object clone() {
        // apOptions, ticket and authenticator must be non-null here. Only requestBody may be
        // missing.
        ApRequest request = new ApRequest();
        request.apOptions = (ApOptions) apOptions.clone();
        request.ticket = (Ticket) ticket.clone();
        request.authenticator = (Authenticator) authenticator.clone();
        if (requestBody != null) {
            request.requestBody = requestBody.copy();
        }
        return request;
    }

    @Override
    public byte[] encode() throws IOException {
        DerBuffer pvBuf = new DerBuffer();
        pvBuf.writeInteger(BigInteger.valueOf(pvno));

        DerBuffer tokenBuf = new DerBuffer();
        // Fields go into context tags [0] to [4] in ascending order. Null optional fields are left
        // out.
        tokenBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 0), pvBuf);

        DerBuffer mtBuf = new DerBuffer();
        mtBuf.writeInteger(new BigInteger(String.valueOf(msgType)));
        tokenBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 1), mtBuf);

        if (apOptions != null)
            tokenBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 2),
                    apOptions.bits.encode());

        if (ticket != null)
            tokenBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 3),
                    ticket.encode());

        if (authenticator != null)
            tokenBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 4),
                    authenticator.encode());

        DerBuffer sequenceBuf = new DerBuffer();
        sequenceBuf.writeTagged((byte) 48, tokenBuf);
        DerBuffer appSequenceBuf = new DerBuffer();
        // The application tag number is msgType, 14, wrapped around the universal SEQUENCE (48).
        appSequenceBuf.writeTagged(DerTags.tag((byte) 64, true, (byte) msgType), sequenceBuf);
        return appSequenceBuf.toByteArray();
    }

    @Override
    public void decode(Asn1Input input) throws IOException {
    }
}
