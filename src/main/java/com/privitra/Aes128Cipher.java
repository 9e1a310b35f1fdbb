/*
 * Binds an AesEngine into CipherSuite with the values 16 and 16.
 */
package com.privitra;

/**
 * Aes128Cipher.
 */
public final class Aes128Cipher extends CipherSuite {

    public Aes128Cipher() {
        super(new AesEngine(), 16, 16);
    }

}
