package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;

/**
 * AS-REP.
 */
public final class AsReply extends KerberosReply {

    /**
     * AS-REP ENC PART.
     */
    public AsRepPart asRepPart;


    /**
     * Creates instance of class.
     */
    public AsReply() {
        super(KrbMessageType.KRB_AS_REP.getValue());
    }


    /**
     * Does nothing when encodedReply is null. For a tag number below 31, a first byte of 0x7A
     * becomes 0x79, and the class and constructed bits are kept.
     */
    public final void decryptAsRep(EncryptionKey entryKey) throws KerberosException, IOException {
        if (encodedReply != null) {
            KeyUsage usage = KeyUsage.AS_REP_ENCPART;
            byte[] bytes = KerberosCrypto.decrypt(encodedReply, entryKey, usage);
            if ((bytes[0] & 0x1F) == 0x1A) {
                // application tag 26 is turned into 25 so the part decodes as EncAsRepPart
                bytes[0]--;

            }
            asRepPart = new AsRepPart();
            asRepPart.decode(bytes);
        }
    }

}
