/*
 * Runs the client side of a hybrid key exchange that joins an sntrup761 KEM with X25519 and hashes
 * both secrets with SHA-512. init creates both key pairs and must run first. getE then sends their
 * public halves joined together. setF splits the server's reply, decapsulates the KEM ciphertext,
 * computes the X25519 secret and stores their hash as the shared secret. getServerE rebuilds the
 * server's value from the parts setF kept, so it works only after setF.
 */
package com.trilead.ssh2.crypto.dh;

import com.privitra.ByteArrays;
import com.privitra.KemKeyGenParameters;
import com.privitra.KemKeyPair;
import com.privitra.KemKeyPairGenerator;
import com.privitra.KemPrivateKey;
import com.privitra.KemPublicKey;
import com.privitra.SntrupDecapsulator;
import com.privitra.SntrupParameters;
import com.privitra.X25519;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Implements the hybrid key exchange sntrup761x25519-sha512@openssh.com,
 * which combines an sntrup761 KEM with an X25519 agreement.
 *
 * Wire shape:
 *   - C -> S: sntrup761 public key (1158 bytes) || x25519 client public key (32 bytes)
 *   - S -> C: sntrup761 ciphertext (1039 bytes) || x25519 server public key (32 bytes)
 *   - K (shared secret for the session) = SHA-512(K_sntrup || K_curve)
 *
 * The private keys generated in init() are reused in setF().
 */
public class HybridSntrup761X25519Exchange extends GenericDhExchange {

    public static final String NAME = "sntrup761x25519-sha512@openssh.com";

    /**
     * Fixed wire lengths: getE sends 1158 + 32 = 1190 bytes, and setF accepts only 1039 + 32 =
     * 1071 bytes.
     */
    private static final int SNTRUP761_PK_SIZE = 1158;
    private static final int SNTRUP761_CT_SIZE = 1039;

    /**
     * Set by init and read by setF to decapsulate; it is null until init runs.
     */
    private KemPrivateKey kemPrivateKey;
    private final byte[] kemPublicKey = new byte[SNTRUP761_PK_SIZE];

    /**
     * X25519 key pair made in init; setF uses the secret half again.
     */
    private final byte[] x25519ClientPk = new byte[32];
    private final byte[] x25519ClientSk = new byte[32];

    private byte[] serverKemCt;
    private byte[] serverX25519Pk;

    public HybridSntrup761X25519Exchange() {
    }

    @Override
    public void init(String name) throws IOException {
        if (!NAME.equals(name)) {
            throw new IOException("HybridSntrup761X25519Exchange: unexpected algorithm " + name);
        }
        // One generator feeds both the KEM key generation and the random X25519 scalar.
        SecureRandom random = new SecureRandom();

        KemKeyPairGenerator kemGen = new KemKeyPairGenerator();
        kemGen.parameters = new KemKeyGenParameters(random, SntrupParameters.SNTRUP761);
        KemKeyPair kemKeyPair = kemGen.generateKeyPair();
        kemPrivateKey = (KemPrivateKey) kemKeyPair.privateKey;
        // Copies exactly 1158 bytes of the encoded KEM public key into the fixed-size buffer.
        System.arraycopy(
                ByteArrays.copy(((KemPublicKey) kemKeyPair.publicKey).encoded),
                0, kemPublicKey, 0, SNTRUP761_PK_SIZE);

        random.nextBytes(x25519ClientSk);
        X25519.generatePublicKey(x25519ClientPk, x25519ClientSk);
    }

    @Override
    public byte[] getE() {
        // The client value holds the KEM public key in bytes 0 to 1157 and the X25519 key in bytes
        // 1158 to 1189.
        byte[] out = new byte[SNTRUP761_PK_SIZE + 32];
        System.arraycopy(kemPublicKey, 0, out, 0, SNTRUP761_PK_SIZE);
        System.arraycopy(x25519ClientPk, 0, out, SNTRUP761_PK_SIZE, 32);
        return out;
    }

    @Override
    protected byte[] getServerE() {
        // Rebuilds the server's 1071-byte value from the two parts saved in setF, so setF must
        // have run first.
        byte[] out = new byte[SNTRUP761_CT_SIZE + 32];
        System.arraycopy(serverKemCt, 0, out, 0, SNTRUP761_CT_SIZE);
        System.arraycopy(serverX25519Pk, 0, out, SNTRUP761_CT_SIZE, 32);
        return out;
    }

    @Override
    public void setF(byte[] f) throws IOException {
        int expected = SNTRUP761_CT_SIZE + 32;
        // Any other length is rejected before parsing, which keeps the fixed offsets below in
        // range.
        if (f.length != expected) {
            throw new IOException("sntrup761x25519-sha512: invalid server value length " + f.length
                    + " (expected " + expected + ")");
        }
        serverKemCt = new byte[SNTRUP761_CT_SIZE];
        serverX25519Pk = new byte[32];
        // Bytes 0 to 1038 are the KEM ciphertext and bytes 1039 to 1070 are the server's X25519
        // key.
        System.arraycopy(f, 0, serverKemCt, 0, SNTRUP761_CT_SIZE);
        System.arraycopy(f, SNTRUP761_CT_SIZE, serverX25519Pk, 0, 32);

        byte[] kSntrup;
        try {
            SntrupDecapsulator decapsulator = new SntrupDecapsulator(kemPrivateKey);
            kSntrup = decapsulator.decapsulate(serverKemCt);
        } catch (Exception e) {
            throw new IOException("sntrup761 decapsulation failed", e);
        }

        byte[] kCurve = new byte[32];
        X25519.calculateSecret(kCurve, x25519ClientSk, serverX25519Pk);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // The KEM secret is hashed before the X25519 secret; swapping the order would give a
            // different K.
            md.update(kSntrup);
            md.update(kCurve);
            rawSharedSecret = md.digest();
            // Sign 1 reads the 64-byte digest as a non-negative number, so a first byte of 0x80 or
            // above does not make it negative.
            sharedSecret = new BigInteger(1, rawSharedSecret);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-512 not available", e);
        }
    }

    @Override
    public String getHashAlgo() {
        return "SHA-512";
    }
}
