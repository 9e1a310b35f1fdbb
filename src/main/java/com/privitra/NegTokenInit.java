package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * NEG TOKEN INIT
 *
 * <pre>
 *   NegTokenInitMessage ::= SEQUENCE
 *   {
 *       mechTypes     [0] MechTypeList,
 *       mechToken     [2] OCTET STRING OPTIONAL,
 *       mechListMIC   [3] OCTET STRING OPTIONAL,
 *   }
 * </pre>
 */
public final class NegTokenInit {

    /**
     * Token Object identifiers.
     */
    private List<ASN1ObjectIdentifier> mechTypes = new ArrayList<ASN1ObjectIdentifier>();

    /**
     * Token data.
     */
    private byte[] mechToken;

    /**
     * MIC token.
     * (optional)
     */
    private byte[] mechListMic;


    /**
     * Creates instance of class.
     */
    public NegTokenInit(List<ASN1ObjectIdentifier> mechTypes, byte[] mechToken) {
        this.mechTypes = mechTypes;
        this.mechToken = mechToken;
        this.mechListMic = null;
    }


    public final byte[] encode() throws IOException, KerberosException {
        DerWriter mechsTypesContent = new DerWriter();
        DerWriter mechsTypesSeq = new DerWriter();

        // An empty list still yields an empty SEQUENCE under [0].
        if (!mechTypes.isEmpty()) {
            for (ASN1ObjectIdentifier type : mechTypes) {
                mechsTypesContent.write(type.getEncoded());
            }
        }

        // mech types seq in tag 0x30
        mechsTypesSeq.writeTagged((byte) 0x30, mechsTypesContent);

        // mech types again in ctx tag 0
        DerWriter seq = new DerWriter();
        seq.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x00), mechsTypesSeq);

        // mech token (opt)
        if (mechToken != null && mechToken.length > 0) {
            // mech token
            DerWriter tokenOctet = new DerWriter();
            // The mech token is left out entirely when it is null or empty.
            tokenOctet.writeOctets(mechToken);
            seq.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x02), tokenOctet);
        }

        DerWriter sequenceStream = new DerWriter();
        sequenceStream.writeTagged((byte) 0x30, seq);

        DerWriter wApp = new DerWriter();
        // Outer context [0] selects negTokenInit in the SPNEGO NegotiationToken choice;
        // NegTokenResp uses [1].
        wApp.writeTagged(DerTag.tag((byte) 0x80, true, (byte) 0x00), sequenceStream);
        return wApp.toByteArray();
    }


}
