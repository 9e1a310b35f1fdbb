/*
 * Builds the NTLM type-3 message. It writes the signature and type, then six length/length/offset
 * descriptors and the flags, then the version, an optional MIC and the variable payloads. encode
 * first works out each payload's offset by adding up the lengths before it, then writes
 * descriptors and payloads in that same order so the offsets match. Strings are encoded as
 * UTF-16LE.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * NTLM authenticate message.
 */
public final class NtlmAuthenticateMessage extends NtlmMessage
{
    public int flags;
    public String user;
    public String domain;
    public String workstation;
    public byte[] lmResponse;
    public NtlmPayload ntResponse;
    public byte[] mic;
    public byte[] encryptedRandomSessionKey;

    public final DataView encode()
throws UnsupportedEncodingException
    {
        // The whole message is built in one 4096-byte view, so the payloads together are expected
        // to fit in it.
        DataView out = new DataView(4096);
        out.setBytes(signature);        // signature
        out.setLittleEndian32(3);       // type

        // payload starts after the fixed fields and the version
        int offset = 64;
        // The fixed part is 64 bytes: 8 of signature, 4 of type, six 8-byte descriptors and 4 of
        // flags. The 8-byte version follows, and a MIC comes after that, so a 16-byte MIC puts the
        // domain at offset 88.
        offset += 8;
        if (mic != null)
            offset = 72 + mic.length;
        byte[] domainBytes = new byte[0];
        int domainLen = 0;
        if (domain != null)
            domainLen = (domainBytes = domain.getBytes("UTF-16LE")).length;
        int domainOffset = offset;
        offset += domainLen;
        byte[] userBytes = new byte[0];
        int userLen = 0;
        if (user != null)
            userLen = (userBytes = user.getBytes("UTF-16LE")).length;
        int userOffset = offset;
        offset += userLen;
        byte[] workstationBytes = new byte[0];
        int workstationLen = 0;
        if (workstation != null)
            workstationLen = (workstationBytes = workstation.getBytes("UTF-16LE")).length;
        int workstationOffset = offset;
        offset += workstationLen;
        int lmResponseLen = lmResponse == null ? 0 : lmResponse.length;
        int lmResponseOffset = offset;
        offset += lmResponseLen;
        // The NT response is written as ntProof followed by blob, so its length is the sum of the
        // two.
        int ntResponseLen = ntResponse == null ? 0 : 
            ntResponse.blob.length + ntResponse.ntProof.length;
        int ntResponseOffset = offset;
        offset += ntResponseLen;
        int encryptedRandomSessionKeyLen = encryptedRandomSessionKey == null ? 0 : encryptedRandomSessionKey.length;
        int encryptedRandomSessionKeyOffset = offset;

        // LM response
        out.setLittleEndian16(lmResponseLen);
        // Each descriptor writes the length twice, as length and maximum length, followed by the
        // offset.
        out.setLittleEndian16(lmResponseLen);
        out.setLittleEndian32(lmResponseOffset);

        // NT response
        out.setLittleEndian16(ntResponseLen);
        out.setLittleEndian16(ntResponseLen);
        out.setLittleEndian32(ntResponseOffset);

        // domain
        out.setLittleEndian16(domainLen);
        out.setLittleEndian16(domainLen);
        out.setLittleEndian32(domainOffset);

        // user
        out.setLittleEndian16(userLen);
        out.setLittleEndian16(userLen);
        out.setLittleEndian32(userOffset);

        // workstation
        out.setLittleEndian16(workstationLen);
        out.setLittleEndian16(workstationLen);
        out.setLittleEndian32(workstationOffset);

        // encrypted random session key
        out.setLittleEndian16(encryptedRandomSessionKeyLen);
        out.setLittleEndian16(encryptedRandomSessionKeyLen);
        out.setLittleEndian32(encryptedRandomSessionKeyOffset);

        // The bit is set on the flags field itself, so it stays set after encode returns.
        if (encryptedRandomSessionKey != null)
            flags |= 0x40000000;

        out.setLittleEndian32(flags);

        // version at offset = 64
        out.setBytes(version);
        // Payloads are written in the order used for the offsets above. Changing one order without
        // the other makes the offsets wrong.
        if (mic != null)
            out.setBytes(mic);
        if (domain != null)
            out.setBytes(domainBytes);
        if (user != null)
            out.setBytes(userBytes);
        if (workstation != null)
            out.setBytes(workstationBytes);
        if (lmResponse != null)
            out.setBytes(lmResponse);
        if (ntResponse != null)
        {
            out.setBytes(ntResponse.ntProof);
            out.setBytes(ntResponse.blob);
        }
        if (encryptedRandomSessionKey != null)
            out.setBytes(encryptedRandomSessionKey);
        out.markEnd();
        return out;
    }
}
