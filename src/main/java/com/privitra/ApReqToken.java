/*
 * Holds a mechanism object identifier and the raw token that follows it, and turns the pair into
 * an [APPLICATION 0] encoding for sending. When NegTokenResp decodes a reply, it sets oid and
 * token directly and fills authBody from the token bytes. The accessors then look at
 * authBody.innerBody: getTicket reads a PaPkAsReply, and decodeEncApRepPart decrypts a
 * KerberosApReply. getSessionKey returns null until decodeEncApRepPart has stored the decrypted
 * part, so those two calls must run in that order.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.utils.DataView;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

/**
 * ApReqToken.
 * <p>
 * Mechanism object identifier followed by the inner token, wrapped in [APPLICATION 0].
 */
public final class ApReqToken {

    /**
     * Token object identifier.
     */
    ASN1ObjectIdentifier oid;


    /**
     * Token data.
     */
    byte[] token;


    /**
     * Decoded inner token.
     */
    public TokenMessage authBody;


    /**
     * Creates instance of class.
     */
    public ApReqToken() {
    }


    /**
     * authBody stays null here, so getTicket and getSessionKey return null for a token built this
     * way.
     */
    public ApReqToken(ASN1ObjectIdentifier oid, byte[] token) throws IOException {
        this.oid = oid;
        this.token = token;
    }


    public final byte[] encodeApplication() throws IOException {
        // getEncoded yields the full DER object identifier (tag, length and content); the token
        // bytes are appended after it unchanged.
        byte[] identifierBytes = oid.getEncoded();
        DataView ms = new DataView(identifierBytes.length + token.length);
        ms.setBytes(identifierBytes);
        ms.setBytes(token);
        byte[] contentSeq = ms.copyToByteArray();
        DerWriter content = new DerWriter();
        content.writeBytes(contentSeq);
        DerWriter wrapper = new DerWriter();
        // 0x40 sets the ASN.1 application class bits, so with number 0 this gives the [APPLICATION
        // 0] wrapper the class comment describes.
        wrapper.writeTagged(DerTag.tag((byte) 64, true, (byte) 0), content);
        return wrapper.toByteArray();
    }


    public final TicketPart getTicket() {
        TicketPart ticket = null;
        // A ticket is returned only when the inner body is a PaPkAsReply; any other body type, or
        // no body at all, yields null.
        if (authBody != null && authBody.innerBody != null && authBody.innerBody instanceof PaPkAsReply) {
            PaPkAsReply apRep = (PaPkAsReply) authBody.innerBody;
            ticket = apRep.ticket;
        }
        return ticket;
    }


    public final void decodeEncApRepPart(EncryptionKey subkey) throws KerberosException, IOException {
        if (authBody != null && authBody.innerBody != null && authBody.innerBody instanceof KerberosApReply) {
            KerberosApReply apRep = (KerberosApReply) authBody.innerBody;
            if (apRep.encryptedAuthPart != null) {
                // Uses the AP_REP_ENCPART key usage; a wrong subkey makes the decrypt throw
                // KerberosException before ticketPart is replaced.
                byte[] source = KerberosCrypto.decrypt(apRep.encryptedAuthPart, subkey, KeyUsage.AP_REP_ENCPART);
                // decode EncApRepPart
                apRep.ticketPart = new EncApRepPart();
                EncApRepPart encApRepPart = apRep.ticketPart;
                System.out.println("==== EncApRepPart decode() buf len = " + source.length);
                DataView ms = new DataView(source);
                // Skips the outer application tag and its length, so the remaining bytes begin
                // with the SEQUENCE that DLSequence parses.
                ByteUtils.skipHeader(ms);
                ByteUtils.readLength(ms);
                DLSequence seq = (DLSequence) DLSequence.fromByteArray(ms.getAvailableBytes());
                Enumeration<?> e = seq.getObjects();
                while (e.hasMoreElements()) {
                    ASN1TaggedObject to = DERTaggedObject.getInstance(e.nextElement());
                    // Tags 0 to 3 fill ctime, cusec, subKey and seqNum; any other tag is ignored,
                    // and a field whose tag is absent keeps its default.
                    switch (to.getTagNo()) {
                        case 0:
                            String ctime = ASN1GeneralizedTime.getInstance(to, true).getTimeString();
                            encApRepPart.ctime = new KerberosTime(ctime);
                            break;
                        case 1:
                            encApRepPart.cusec = ASN1Integer.getInstance(to, true).getValue().intValue();
                            break;
                        case 2:
                            // The subkey uses implicit tagging (false), unlike the explicit tags
                            // read for the other fields.
                            ASN1Sequence subKeySeq = DLSequence.getInstance(to, false);
                            encApRepPart.subKey = new EncryptionKey();
                            encApRepPart.subKey.decode(subKeySeq);
                            System.out.println("==== EncApRepPart subKey type = " + encApRepPart.subKey.keyType);
                            System.out.println("==== EncApRepPart subKey len = " + encApRepPart.subKey.keyValue.length);
                            break;
                        case 3:
                            // intValue keeps only the low 32 bits of the sequence number, so
                            // larger values wrap.
                            encApRepPart.seqNum = ASN1Integer.getInstance(to, true).getValue().intValue();
                            System.out.println("==== EncApRepPart seqNum = " + encApRepPart.seqNum);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Returns the subkey decoded by decodeEncApRepPart; before that call, or when no subkey tag
     * was present, the result is null.
     */
    public final EncryptionKey getSessionKey() {
        EncryptionKey key = null;
        if (authBody != null && authBody.innerBody != null && authBody.innerBody instanceof KerberosApReply) {
            KerberosApReply apRep = (KerberosApReply) authBody.innerBody;
            if (apRep.ticketPart != null) {
                key = apRep.ticketPart.subKey;
            }
        }
        return key;
    }


}
