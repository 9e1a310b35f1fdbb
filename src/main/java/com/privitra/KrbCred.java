package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

public final class KrbCred {
    private int         pvno    = 5;
    private int         msgType = KrbMessageType.KRB_CRED.getValue();
    public Ticket[] tickets;
    public Authenticator encPart;
    public KrbCredInfo credInfo;

    /**
     * Layout: [0] pvno, [1] msgType, [2] SEQUENCE of tickets, [3] encPart. All of it sits inside a
     * SEQUENCE under application tag 22.
     */
    public final byte[] encode() throws IOException, DvcException {
        DerBuffer pvBuf = new DerBuffer();
        pvBuf.writeInteger(BigInteger.valueOf(pvno));
     
        DerBuffer fieldsBuf = new DerBuffer();
        fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 0), pvBuf);      

       
        DerBuffer mtBuf = new DerBuffer();
        mtBuf.writeInteger(BigInteger.valueOf(msgType));
        fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 1), mtBuf);      

        // Null ticket slots are skipped. If every slot is null, an empty SEQUENCE is still written
        // under [2].
        if (tickets != null && tickets.length > 0) {
            DerBuffer ticketSequenceBuidler = new DerBuffer();
            for (int i = 0; i < tickets.length; i++) {
                if (tickets[i] != null) {
                    ticketSequenceBuidler.write(tickets[i].encode());
                }
            }

            DerBuffer ticketSequenceBuf = new DerBuffer();
            ticketSequenceBuf.writeTagged((byte) 48, ticketSequenceBuidler);      
            fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 2), ticketSequenceBuf);      

        }
        if (encPart != null) {
            fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 3), encPart.encode());      

            
        }
        
        DerBuffer sequenceEncoding = new DerBuffer();
        sequenceEncoding.writeTagged((byte) 48, fieldsBuf);

        DerBuffer appBuf = new DerBuffer();
        appBuf.writeTagged(DerTags.tag((byte) 64, true, (byte) msgType), sequenceEncoding);

        return appBuf.toByteArray();
    }
}
