package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * TokenMessage.
 */
public final class TokenMessage {

    /**
     * Token identifier.
     */
    private int tokenId;

    /**
     * Token data.
     */
    private byte[] payload;

    /**
     * KERB-MESSAGE.
     */
    public KerberosMessage innerBody;

    /**
     * MIC message.
     */
    public MicTokenV2 micToken;


    public TokenMessage() {
    }


    /**
     * Creates instance of class.
     *
     * @param tokenId Tolen identifier.
     * @param payload Token data.
     */
    public TokenMessage(int tokenId, byte[] payload) {
        this.tokenId = tokenId;
        this.payload = payload;
    }


    /**
     * Converts the token to its binary representation.
     *
     * @return Token binary data.
     */
    public final byte[] toBytes() throws IOException {
        // Two-byte big-endian id, then payload; e.g. id 0x0404 with 3 payload bytes gives 5 bytes.
        DataView ms = new DataView(2 + payload.length);
        ms.setBigEndian16(tokenId);
        ms.setBytes(payload);
        return ms.copyToByteArray();
    }


    /**
     * Decodes a binary representation of the object.
     *
     * @param buf Binary data.
     */
    public final void decode(byte[] buf) throws IOException, KerberosException {
        // An unknown id keeps payload but leaves innerBody and micToken null. Id 0x0300 always
        // throws.
        DataView ms = new DataView(buf);
        tokenId = ms.getBigEndian16();
        payload = ms.getAvailableBytes();
        switch (tokenId) {
            case 0x0404: // MIC token
                micToken = new MicTokenV2();
                break;
            case 0x0200: // KERB-AP-REP
                innerBody = new KerberosApReply();
                break;
            case 0x0300: // KRB-ERROR
                throw new KerberosException("CSSP authentication failed: received KRB_ERROR for PA_PK_AS_REQ");
            case 0x0401: // PA_PK_AS_REPLY
                innerBody = new PaPkAsReply();
                break;
        }
        if (innerBody != null) {
            innerBody.decodeBody(payload);
        }
        if (micToken != null) {
            System.out.println("==== MicTokenV2 decode() buf len = " + payload.length + "\n" + ByteUtils.toHexString(payload));
            DataView micData = new DataView(payload);
            // The payload here excludes the 2-byte id: 1 flag byte, 5 filler, 4 high and 4 low
            // sequence bytes, then checksum.
            micToken.flags = micData.getByte();
            // skip the filler and the high half of the sequence number
            micData.skipPosition(5);
            micData.skipPosition(4);
            // The cast keeps 32 bits, so values above 2^31-1 come out negative.
            micToken.sequenceNumber = (int) micData.getBigEndian32();
            micToken.checksum = micData.getAvailableBytes();
        }
    }


}
