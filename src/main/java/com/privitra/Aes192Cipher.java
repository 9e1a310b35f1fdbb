/*
 * Binds an AesEngine into LongKeyCipherSuite with the values 24 and 24.
 */
package com.privitra;

/**
 * Aes192Cipher.
 */
public final class Aes192Cipher extends LongKeyCipherSuite {

    public Aes192Cipher() {
        super(new AesEngine(), 24, 24);
    }

}
