package com.privitra;

import org.bouncycastle.crypto.engines.RC4Engine;

/**
 * Rc4HmacCipher.
 */
public final class Rc4HmacCipher extends CipherSuite {

    public Rc4HmacCipher() {
        // Uses bcprov's RC4Engine with sizes 16 and 16, through CipherSuite.
        super(new RC4Engine(), 16, 16);
    }

}
