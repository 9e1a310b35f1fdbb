package com.privitra;

import java.io.IOException;
import java.util.List;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * MicTokenV2.
 * <p>
 *
 * Token identifier 0x04 0x04
 * Flags                       1 octet
 * Filler                      ff ff ff ff ff (5 octets)
 * Sequence number             8 octets, big endian (only the low 4 octets are written)
 *
 * Checksum field is formed by checksum of the mechanism list followed by the token header.
 *
 */
public final class MicTokenV2 {

    /**
     * Token flag bits.
     * <p>
     *
     * 0    SENTBYACCEPTOR     If set, this token was sent by the context acceptor.
     * 1    SEALED             If set, this token is enveloped.
     * 2    ACCEPTORSUBKEY     If set, then the context acceptor asserts the presence of a
     *                          subkey in its authenticator (ap-rep raw)
     */
    int flags;


    /**
     * Token sequnce number.
     */
    int sequenceNumber;


    /**
     * Token checksum.
     */
    public byte[] checksum;


    /**
     * Creates instance of class.
     */
    public MicTokenV2() {
    }


    /**
     * Creates instance of class.
     * @param sequenceNumber Token sequence number.
     */
    public MicTokenV2(int sequenceNumber) {
        // 0x04 sets bit 2 (ACCEPTORSUBKEY in the table above) and leaves SENTBYACCEPTOR and SEALED
        // clear.
        this.flags = 0x04;
        this.sequenceNumber = sequenceNumber;
    }


    /**
     * Compute the ckecksum for the token.
     * @param config      Kerberos configuration holding the mechanism list.
     * @param sessionKey  Session key.
     * @param sealed      Check for sealed.
     * @return Checksum bytes.
     * @throws KerberosException If an KerberosException occurred.
     * @throws IOException       If an IOException occurred.
     */
    public final byte[] calculateChecksum(KerberosConfig config, EncryptionKey sessionKey, boolean sealed) throws KerberosException, IOException {
        // The checksum input is a DER SEQUENCE of the configured mechanism OIDs followed by the
        // 16-byte header. An empty list throws. The result is the cipher field of the computed
        // checksum.
        byte[] checksum;
        List<ASN1ObjectIdentifier> mechanisms = config.mechanisms;
        if (!mechanisms.isEmpty()) {
            DerWriter seq = new DerWriter();
            DerWriter content = new DerWriter();
            for (ASN1ObjectIdentifier mechanism : mechanisms) {
                byte[] mechanismBytes = mechanism.getEncoded();
                content.write(mechanismBytes);
            }
            seq.writeTagged((byte) 0x30, content);
            byte[] mechsBytes = seq.toByteArray();
            byte[] tokenHeader = buildHeader();
            // 16 is the length of buildHeader's output; e.g. a 26-byte mechanism sequence gives a
            // 42-byte input.
            byte[] snData = new byte[mechsBytes.length + 16];
            System.arraycopy(mechsBytes, 0, snData, 0, mechsBytes.length);
            System.arraycopy(tokenHeader, 0, snData, mechsBytes.length, 16);
            ChecksumType cksType = ChecksumFactory.typeOf(config.getChecksumType());
            // Only the key usage depends on sealed; the key and input are the same.
            KeyUsage usage = sealed ? KeyUsage.GSS_TOK_WRAP_INTEG : KeyUsage.PA_SAM_CHALLENGE_CKSUM;
            checksum = ByteUtils.computeChecksum(cksType, snData, sessionKey.keyValue, usage).cipher;
            System.out.println("==== MicTokenV2 calculateSignedChecksum() calculated checksum len = " + checksum.length + "\n" + ByteUtils.toHexString(checksum));
        } else {
            throw new KerberosException("Mechanism list is missed in kerberos configuration");
        }
        return checksum;
    }


    /**
     * Always 16 bytes. The high four sequence bytes are always zero, so only 32-bit sequence
     * numbers can be represented. The number fills offsets 12-15.
     */
    public final byte[] buildHeader() {
        byte[] header = new byte[16];
        header[0] = 0x04;
        header[1] = 0x04;
        // flags
        header[2] = (byte) this.flags;
        // filler
        header[3] = (byte) 0xFF;
        header[4] = (byte) 0xFF;
        header[5] = (byte) 0xFF;
        header[6] = (byte) 0xFF;
        header[7] = (byte) 0xFF;
        // high half of the sequence number
        header[8] = 0x00;
        header[9] = 0x00;
        header[10] = 0x00;
        header[11] = 0x00;
        // sequence number (4 octet number value)
        ByteUtils.writeInt(sequenceNumber, header, 12, true);
        return header;
    }


}
