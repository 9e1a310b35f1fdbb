package com.privitra;

import net.renvatec.utils.DataView;

public abstract class NtlmMessage
{
    protected static final byte[] signature = { 'N', 'T', 'L', 'M', 'S', 'S',
        'P', '\0' };
    // major 10, minor 0, build 19041, revision 15
    protected static final byte[] version =
    { 10, 0, 97, 74, 0, 0, 0, 15 };

    /**
     * Read common ntlmssp header.
     * 
     * @param data
     * @return message type
     * @throws CredSspException
     */
    public static int readHeader(DataView data)
    throws CredSspException
    {
        for (int i = 0; i < 8; ++i)
        {
            if (signature[i] != data.getByte())
                throw new CredSspException("invalid ntlmsssp header!");
        }
        return (int) data.getLittleEndian32();
    }
}
