package com.privitra;

import net.renvatec.utils.DataView;

public final class NtlmNegotiateMessage extends NtlmMessage
{
    private String domain;
    private String workstation;

    private static int defaultFlags = 0xE20882B5;

    // signature, type, flags, empty domain and workstation fields, then the version if negotiated
    public final DataView encode()
    {
        DataView out = new DataView(40);
        out.setBytes(signature);
        out.setLittleEndian32(1); // message type
        out.setLittleEndian32(defaultFlags);
        out.setLittleEndian16(0); // domain
        out.setLittleEndian16(0);
        out.setLittleEndian32(0);
        out.setLittleEndian16(0); // workstation
        out.setLittleEndian16(0);
        out.setLittleEndian32(0);

        if ((defaultFlags & 0x2000000) != 0)
            out.setBytes(version);
        out.markEnd();
        return out;
    }
}
