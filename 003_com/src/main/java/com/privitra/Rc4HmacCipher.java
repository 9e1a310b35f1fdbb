package com.privitra;

/**
 * Rc4HmacCipher.
 */
public final class Rc4HmacCipher extends CipherSuite {

    public Rc4HmacCipher() {
        // Uses DesEngine with sizes 16 and 16, through CipherSuite.
        super(new DesEngine(), 16, 16);
    }

}
