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
        DataView out = new DataView(4096);
        out.setBytes(signature);        // signature
        out.setLittleEndian32(3);       // type

        // payload starts after the fixed fields and the version
        int offset = 64;
        offset += 8;
        if (mic != null)
            offset = 72 + mic.length;
        byte[] domain2 = new byte[0];
        int domainOll = 0;
        if (domain != null)
            domainOll = (domain2 = domain.getBytes("UTF-16LE")).length;
        int domainOffset = offset;
        offset += domainOll;
        byte[] user2 = new byte[0];
        int userOll = 0;
        if (user != null)
            userOll = (user2 = user.getBytes("UTF-16LE")).length;
        int userOffset = offset;
        offset += userOll;
        byte[] workstation2 = new byte[0];
        int workstationOll = 0;
        if (workstation != null)
            workstationOll = (workstation2 = workstation.getBytes("UTF-16LE")).length;
        int workstationOffset = offset;
        offset += workstationOll;
        int lmResponseOll = lmResponse == null ? 0 : lmResponse.length;
        int lmResponseOffset = offset;
        offset += lmResponseOll;
        int ntResponseOll = ntResponse == null ? 0 : 
            ntResponse.blob.length + ntResponse.ntProof.length;
        int ntResponseOffset = offset;
        offset += ntResponseOll;
        int encryptedRandomSessionKeyOll = encryptedRandomSessionKey == null ? 0 : encryptedRandomSessionKey.length;
        int encryptedRandomSessionKeyOffset = offset;

        // LM response
        out.setLittleEndian16(lmResponseOll);
        out.setLittleEndian16(lmResponseOll);
        out.setLittleEndian32(lmResponseOffset);

        // NT response
        out.setLittleEndian16(ntResponseOll);
        out.setLittleEndian16(ntResponseOll);
        out.setLittleEndian32(ntResponseOffset);

        // domain
        out.setLittleEndian16(domainOll);
        out.setLittleEndian16(domainOll);
        out.setLittleEndian32(domainOffset);

        // user
        out.setLittleEndian16(userOll);
        out.setLittleEndian16(userOll);
        out.setLittleEndian32(userOffset);

        // workstation
        out.setLittleEndian16(workstationOll);
        out.setLittleEndian16(workstationOll);
        out.setLittleEndian32(workstationOffset);

        // encrypted random session key
        out.setLittleEndian16(encryptedRandomSessionKeyOll);
        out.setLittleEndian16(encryptedRandomSessionKeyOll);
        out.setLittleEndian32(encryptedRandomSessionKeyOffset);

        if (encryptedRandomSessionKey != null)
            flags |= 0x40000000;

        out.setLittleEndian32(flags);

        // version at offset = 64
        out.setBytes(version);
        if (mic != null)
            out.setBytes(mic);
        if (domain != null)
            out.setBytes(domain2);
        if (user != null)
            out.setBytes(user2);
        if (workstation != null)
            out.setBytes(workstation2);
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
