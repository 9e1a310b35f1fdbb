/*
 * Represents a TGS-REP whose encrypted part is decrypted with a session key and decoded into
 * tgsRepPart.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;

/**
 * TGS-REP.
 */
public final class TgsReply extends KerberosReply {

    /**
     * TGS-REP ENC PART.
     */
    public TgsRepPart tgsRepPart;


    /**
     * Creates instance of class.
     */
    public TgsReply() {
        super(KrbMessageType.KRB_TGS_REP.getValue());
    }


    public final void decryptTgsRep(EncryptionKey sessionKey) throws KerberosException, IOException {
        // Without an encoded reply, the method does nothing and leaves tgsRepPart as it was.
        if (encodedReply != null) {
            byte[] bytes;
            // The decrypt first tries the subkey key usage. If that throws KerberosException, it
            // retries with the session-key usage, and a second failure propagates to the caller.
            try {
                bytes = KerberosCrypto.decrypt(encodedReply, sessionKey, KeyUsage.TGS_REP_ENCPART_SUBKEY);
            } catch(KerberosException e) {
                bytes = KerberosCrypto.decrypt(encodedReply, sessionKey, KeyUsage.TGS_REP_ENCPART_SESSKEY);
            }
            tgsRepPart = new TgsRepPart();
            tgsRepPart.decode(bytes);
        }
    }


}
