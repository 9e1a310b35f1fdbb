/*
 * Parses the DER SEQUENCE that TokenMessage passes in for token id 0x0401, after the two-byte id
 * has been stripped. It fills protocolVersion and messageType from tags [0] and [1], and the
 * ticket from tag [2]. ApReqToken.getTicket reads the ticket field directly.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class PaPkAsReply extends KerberosMessage {

    /**
     * Package-private so ApReqToken can read it without a getter; null until a [2] element is
     * decoded.
     */
    TicketPart ticket;

    /**
     * Decodes a binary representation of the object.
     */
    @Override
    public final void decodeBody(byte[] buf) throws IOException, KerberosException {
        // Tags other than 0-2 are ignored. With no [2], ticket stays null, and
        // ApReqToken.getTicket returns null.
        DLSequence seq = (DLSequence) DLSequence.fromByteArray(buf);
        Enumeration<?> e = seq.getObjects();
        while (e.hasMoreElements()) {
            ASN1TaggedObject to = DERTaggedObject.getInstance(e.nextElement());
            switch (to.getTagNo()) {
                case 0:
                    // intValue keeps only the low 32 bits of the INTEGER.
                    protocolVersion = ASN1Integer.getInstance(to, true).getValue().intValue();
                    break;
                case 1:
                    messageType = ASN1Integer.getInstance(to, true).getValue().intValue();
                    break;
                case 2:
                    // explicit=false takes the tagged contents themselves as the ticket SEQUENCE.
                    ASN1Sequence ticketData = DLSequence.getInstance(to, false);
                    ticket = new TicketPart();
                    ticket.decode(ticketData);
                    break;
            }
        }
    }
}
