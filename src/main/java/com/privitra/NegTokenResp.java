/*
 * Encodes and decodes an SPNEGO NegTokenResp. encode writes the present fields in tag order, wraps
 * them in a SEQUENCE, and then wraps that in context tag [1]. decode walks the tagged elements and
 * rebuilds an ApReqToken from field [2], whose inner token is parsed as a TokenMessage. It also
 * decodes field [3] as a TokenMessage. getTicket and getSessionKey delegate to that ApReqToken;
 * getSessionKey yields a key only after responseToken.decodeEncApRepPart has run.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.messages.cssp.NegState;
import net.renvatec.utils.DataView;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

/**
 * NEG TOKEN RESP
 *
 * <pre>
 *  NegTokenRespMessage ::= SEQUENCE
 *  {
 *      negState      [0] NegState OPTIONAL,
 *      supportedMech [1] MechType OPTIONAL,
 *      responseToken [2] OCTET STRING OPTIONAL,
 *      mechListMIC   [3] OCTET STRING OPTIONAL,
 *  }
 *  </pre>
 */
public final class NegTokenResp {

    /**
     * Authentication result (OPTIONAL)
     */
    public NegState negState;


    /**
     * Supported mechanism (OPTIONAL)
     */
    public String supportedMech;


    /**
     * Response token (OPTIONAL)
     */
    public ApReqToken responseToken;


    /**
     * MIC token (OPTIONAL)
     */
    public byte[] mechListMic;

    /**
     * SPNEGO MIC token
     */
    public TokenMessage micToken;


    /**
     * Creates instance of class.
     */
    public NegTokenResp() {
    }


    /**
     * supportedMech is cleared, so encode leaves field [1] out of tokens built with this
     * constructor.
     */
    public NegTokenResp(NegState negState, ApReqToken responseToken, byte[] mechListMic) {
        this.negState = negState;
        this.supportedMech = null;
        this.responseToken = responseToken;
        this.mechListMic = mechListMic;
    }


    public final byte[] encode() throws IOException, KerberosException {
        DerWriter negStateContent = new DerWriter();
        DerWriter bodyStream = new DerWriter();
        // A null negState leaves the content empty, but tag [0] is still written below with no
        // content.
        if (negState != null) {
            negStateContent.writeBytes(negState.getValue());
        }
        bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x0), negStateContent);

        if (supportedMech != null) {
            // The mechanism is held as a dotted string and converted back to an object identifier
            // only at encode time.
            ASN1ObjectIdentifier mechs = new ASN1ObjectIdentifier(supportedMech);
            bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x1), mechs.getEncoded());
        }

        if (responseToken != null) {
            DerWriter tokenOctet = new DerWriter();
            // The response token is embedded as an OCTET STRING that holds its [APPLICATION 0]
            // encoding.
            tokenOctet.writeOctets(responseToken.encodeApplication());
            bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x2), tokenOctet);
        }

        // An empty MIC array is treated like null, and no field [3] is written.
        if (mechListMic != null && mechListMic.length > 0) {
            DerWriter mechListOctets = new DerWriter();
            mechListOctets.writeOctets(mechListMic);
            bodyStream.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x3), mechListOctets);
        }

        DerWriter sequenceStream = new DerWriter();
        sequenceStream.writeTagged((byte) 0x30, bodyStream);

        DerWriter seq = new DerWriter();
        // Context tag [1] marks the whole body as the NegTokenResp choice.
        seq.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x1), sequenceStream);
        return seq.toByteArray();
    }


    public final void decode(byte[] buf) throws IOException, KerberosException {
        DataView ms = new DataView(buf);
        int respTag = ByteUtils.readTag(ms);
        KrbMessageType.fromValue(respTag);
        // The length is read only to move past it; all bytes after the header are parsed as the
        // main SEQUENCE.
        ByteUtils.readLength(ms);
        DLSequence mainSeq = (DLSequence) DLSequence.fromByteArray(ms.getAvailableBytes());
        Enumeration<?> e = mainSeq.getObjects();
        while (e.hasMoreElements()) {
            ASN1TaggedObject to = DERTaggedObject.getInstance(e.nextElement());
            // Tags other than 0 to 3 are ignored, so any field that is not present keeps its
            // previous value.
            switch (to.getTagNo()) {
                case 0:
                    negState = NegState.fromValue(ASN1Enumerated.getInstance(to, true).getValue().intValue());
                    break;
                case 1:
                    supportedMech = ASN1ObjectIdentifier.getInstance(to, true).getId();
                    break;
                case 2:
                    // The octet string is tagged implicitly (false); its content starts with the
                    // [APPLICATION 0] header that the next two reads skip.
                    byte[] outTokenData = DEROctetString.getInstance(to, false).getOctets();
                    responseToken = new ApReqToken();
                    DataView ap = new DataView(outTokenData);
                    ByteUtils.readTag(ap);
                    ByteUtils.readLength(ap);
                    DataView token = new DataView(ap.getAvailableBytes());
                    int oidTag = ByteUtils.readTag(token);
                    int oidLen = ByteUtils.readLength(token);
                    // The first inner element must be an OBJECT IDENTIFIER, which has universal
                    // tag 6; anything else ends decoding with an IOException.
                    if (oidTag != 6) {
                        throw new IOException("Bad format of responseToken");
                    }
                    // stop2 is the end of the OID counted from the start. For example, a 2-byte
                    // header and 9 content bytes give 2 + 9 = 11. Rewinding to 0 lets the read
                    // include the tag and length that fromByteArray needs.
                    int stop2 = token.getPosition() + oidLen;
                    token.setPosition(0);
                    responseToken.oid = (ASN1ObjectIdentifier) ASN1ObjectIdentifier.fromByteArray(token.getBytes(stop2));
                    // Everything after the OID is the inner token; it is decoded only when it is
                    // non-empty, so authBody stays null otherwise.
                    responseToken.token = token.getAvailableBytes();
                    if (responseToken.token != null && responseToken.token.length > 0) {
                        responseToken.authBody = new TokenMessage();
                        responseToken.authBody.decode(responseToken.token);
                    }
                    break;
                case 3:
                    mechListMic = DEROctetString.getInstance(to, false).getOctets();
                    micToken = new TokenMessage();
                    // For token id 0x0404, TokenMessage.decode fills its micToken with flags,
                    // sequence number and checksum.
                    micToken.decode(mechListMic);
                    break;
            }
        }
    }


    /**
     * Returns null when no response token was decoded or when its inner body is not a PaPkAsReply.
     */
    public final TicketPart getTicket() {
        TicketPart ticket = null;
        if (responseToken != null) {
            ticket = responseToken.getTicket();
        }
        return ticket;
    }


    /**
     * Returns null unless a response token exists and its encrypted AP-REP part has already been
     * decrypted.
     */
    public final EncryptionKey getSessionKey() {
        EncryptionKey key = null;
        if (responseToken != null) {
            key = responseToken.getSessionKey();
        }
        return key;
    }


}
