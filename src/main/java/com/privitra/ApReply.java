package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

public final class ApReply extends KrbApMessageBase {
    public ApReply() {
        super(KrbMessageType.KRB_AP_REP.getValue());        
    }

    public Authenticator encPart;
    public EncryptedData apRepExtra;

    /**
     * Fields may come in any order. Tags other than 0 to 2 are ignored, and encPart stays null
     * when tag 2 is absent.
     */
    @Override
    public final void decode(byte[] data) throws DvcException, IOException {
        Asn1Node node = (Asn1Node) Asn1Parser.parse(data);
        Asn1Sequence sequence = (Asn1Sequence) node.getContent();
        Enumeration e = sequence.elements();
        while (e.hasMoreElements()) {
            Asn1Node reader = Asn1Reader.read(e.nextElement());
            switch (reader.tagNo) {
            case 0:
                pvno = Asn1Integer.of(reader).value().intValue();
                break;

            case 1:
                msgType = Asn1Integer.of(reader).value().intValue();
                break;

            case 2:
                Asn1Sequence asn1 = (Asn1Sequence) reader.getContent();

                encPart = new Authenticator();
                encPart.decode(asn1);
            }
        }
    }
}
