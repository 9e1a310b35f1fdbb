package com.privitra;

/**
 * Sha1Digest.
 */
public final class Sha1Digest extends DigestBase {

    public Sha1Digest() {
        // SHA-1 always yields a 20-byte digest, and "SHA1" is the algorithm name.
        super(20, "SHA1");
    }

}
