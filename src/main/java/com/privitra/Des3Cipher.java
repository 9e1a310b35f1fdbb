package com.privitra;

/**
 * Des3Cipher.
 */
public final class Des3Cipher extends LongKeyCipherSuite {

    public Des3Cipher() {
        // DesEngine through LongKeyCipherSuite with 24 and 24.
        super(new DesEngine(), 24, 24);
    }

}
