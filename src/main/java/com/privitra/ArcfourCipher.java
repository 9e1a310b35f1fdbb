/*
 * Implements the CipherBase transform with the JCA "ARCFOUR" cipher and passes 1, 16 and 16 to
 * CipherBase. The result overwrites the caller's buffer in place.
 */
package com.privitra;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ArcfourCipher.
 */
public final class ArcfourCipher extends CipherBase {

    public ArcfourCipher() {
        super(1, 16, 16);
    }

    @Override
    protected final void transform(byte[] buf, byte[] k, byte[] iv, boolean encrypt) throws KerberosException {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
            final byte[] output = cipher.doFinal(buf);
            // A stream cipher's output has the same length as its input, so this copy overwrites
            // the whole of buf.
            System.arraycopy(output, 0, buf, 0, output.length);
        } catch(GeneralSecurityException e) {
            // Wraps the JCA failure in a KerberosException, keeping the original as the cause.
            KerberosException k5e = new KerberosException(e.getMessage());
            k5e.initCause(e);
            throw k5e;
        }
    }

}
