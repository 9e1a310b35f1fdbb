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
    public byte[] ntlmResponse;
    public NtlmPayload keyPair;
    public byte[] version2;
    public byte[] mic;

    public final DataView encode()
throws UnsupportedEncodingException
    {
        DataView out = new DataView(4096);
        out.setBytes(signature);        // signature
        out.setLittleEndian32(3);       // type

        // payload starts after the fixed fields and the version
        int offset = 64;
        offset += 8;
        if (version2 != null)
            offset = 72 + version2.length;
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
        int ntlmRespOll = ntlmResponse == null ? 0 : ntlmResponse.length;
        int ntlmRespOffset = offset;
        offset += ntlmRespOll;
        int encryptedRandomSessionKeyOll = keyPair == null ? 0 : 
            keyPair.first.length + keyPair.second.length;
        int encryptedRandomSessionKeyOffset = offset;
        offset += encryptedRandomSessionKeyOll;
        int micOll = mic == null ? 0 : mic.length;
        int micOffset = offset;

        // ntlm response
        out.setLittleEndian16(ntlmRespOll);
        out.setLittleEndian16(ntlmRespOll);
        out.setLittleEndian32(ntlmRespOffset);

        // key pair
        out.setLittleEndian16(encryptedRandomSessionKeyOll);
        out.setLittleEndian16(encryptedRandomSessionKeyOll);
        out.setLittleEndian32(encryptedRandomSessionKeyOffset);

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

        // mic
        out.setLittleEndian16(micOll);
        out.setLittleEndian16(micOll);
        out.setLittleEndian32(micOffset);

        if (mic != null)
            flags |= 0x40000000;

        out.setLittleEndian32(flags);

        // version at offset = 64
        out.setBytes(version);
        if (version2 != null)
            out.setBytes(version2);
        if (domain != null)
            out.setBytes(domain2);
        if (user != null)
            out.setBytes(user2);
        if (workstation != null)
            out.setBytes(workstation2);
        if (ntlmResponse != null)
            out.setBytes(ntlmResponse);
        if (keyPair != null)
        {
            out.setBytes(keyPair.second);
            out.setBytes(keyPair.first);
        }
        if (mic != null)
            out.setBytes(mic);
        out.markEnd();
        return out;
    }
}
