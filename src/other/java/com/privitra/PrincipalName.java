package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class PrincipalName {
    private int      nameType;
    public String[] nameStrings;
    public Realm     realm;

    public PrincipalName() {
        
    }

    /**
     * Defaults to name type 1.
     */
    public PrincipalName(String name)
            throws DvcException {
        this(1, name);
    }

    public PrincipalName(int type, String name)
            throws DvcException {
        nameType = type;

        int i = name.indexOf('@');
        if (i != -1)
            realm = new Realm(name.substring(i + 1));

        // name type 10 keeps the whole string, including the part after '@'
        String str = (nameType != 10)
                && (i != -1) ? name.substring(0, i) : name;

        // Splits on '/'. String.split drops trailing empty parts, so "a/" gives ["a"].
        nameStrings = str.split("\\/");
    }

    /**
     * nameStrings is cloned, but the realm object is shared with the original.
     */
    public final PrincipalName copy() {
        PrincipalName copy = new PrincipalName();
        copy.nameType = nameType;
        if (nameStrings != null)
            copy.nameStrings = ((String[]) nameStrings.clone());

        if (realm != null)
            copy.realm = realm;

        return copy;
    }

    /**
     * Throws NullPointerException if no names were ever set.
     */
    public final String[] getNameStrings() {
        return (String[]) nameStrings.clone();
    }

    /**
     * Writes [0] the type and [1] a SEQUENCE of GeneralStrings, skipping null entries. With no
     * names, only [0] is written.
     */
    public final byte[] encode() throws IOException {
        DerBuffer r, fieldsBuf, typeBuf;

        r = new DerBuffer();
        fieldsBuf = new DerBuffer();
        typeBuf = new DerBuffer();
        typeBuf.writeInt(nameType);
        fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 0), typeBuf);

        if ((nameStrings != null) && (nameStrings.length > 0)) {
            DerBuffer namesBuf = new DerBuffer();

            for (int i = 0; i < nameStrings.length; i++)
                if (nameStrings[i] != null) {
                    KrbGeneralString str = new KrbGeneralString(nameStrings[i]);
                    str.encode().encode(namesBuf);
                }

            r = new DerBuffer();
            r.writeTagged((byte) 48, namesBuf);
            fieldsBuf.writeTagged(DerTags.tag((byte) -128, true, (byte) 1), r);

      }

      DerBuffer net_resource = new DerBuffer();
      net_resource.writeTagged((byte) 48, fieldsBuf);
      return net_resource.toByteArray();
    }

    /**
     * State changes only if tag 0 was seen. Names read without a type are discarded. An empty name
     * sequence or an unknown tag throws.
     */
    public void decode(Asn1Input i) {

        int nType = -1;
        List nStrings = new ArrayList();
        Enumeration e = i.elements();
        while (e.hasMoreElements()) {
            Asn1Node reader = Asn1Reader.read(e.nextElement());
            switch (reader.tagNo) {
            case 0:
                nType = Asn1Integer.of(reader).value().intValue();
                break;

            case 1:
                Asn1Sequence sequence = Asn1Sequence.of(reader);
                Enumeration idr = sequence.elements();
                if (!idr.hasMoreElements()) {
                    throw new RuntimeException("NameString of Cname is needed");
                }

                while (idr.hasMoreElements()) {
                    nStrings.add(Asn1GeneralString.of(idr.nextElement()).toString());
                }
                break;

            default:
                throw new RuntimeException("Unknown Cname field, tagNo is " + String.valueOf(reader.tagNo));
            }
        }

        if (nType != -1) {
            nameType = nType;
            nameStrings = (String[]) nStrings.toArray(new String[0]);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
