/*
 * Binds a Sha1Digest into CipherSuite with the values 20 and 20.
 */
package com.privitra;

/**
 * HmacSha1Checksum.
 */
public final class HmacSha1Checksum extends CipherSuite {

    public HmacSha1Checksum() {
        super(new Sha1Digest(), 20, 20);
    }

}
