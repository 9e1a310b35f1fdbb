/*
 * Handles the encomsp static channel. Each packet starts with a 16-bit type and a 16-bit length,
 * and two types are acted on. Type 8 records the session id, process id, flags and a name, and
 * marks the channel connected. It calls the attach listener only when flag bit 0x0002 changes:
 * attachEnabled when the bit turns on, attachDisabled when it turns off. Type 7 has its three
 * 32-bit fields read and discarded, and other types are ignored.
 */
package com.privitra;

import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class EncomspChannel extends AbstractChannel
{
    public int sessionId;
    private int processId;
    private int flags;
    private String remoteName;
    private RdpHandler.AttachListener listener;

    public boolean connected;

    public EncomspChannel(RdpHandler.AttachListener listener)
    {
        this.listener = listener;
    }

    public final @Override String getName()
    {
        return "encomsp";
    }

    public final @Override int getFlags()
    {
        return 0xC0900000;
    }

    public final @Override void process(DataView data)
throws IOException, InterruptedException, CryptoException, CredSspException
    {
        int packetType = data.getLittleEndian16();
        /* data length */
        data.getLittleEndian16();

        switch (packetType)
        {
        case 7:
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();
            break;
        case 8:
            sessionId = (int) data.getLittleEndian32();
            processId = (int) data.getLittleEndian32();
            int newFlags = data.getLittleEndian16();
            remoteName = data.getUnicodeString(data.getLittleEndian16(), true);
            connected = true;
            boolean enableAttach = (newFlags & 0x0002) != 0;
            // flags holds the previous value and starts at 0, so the first packet with the bit set
            // calls attachEnabled. Old 0x0002 with new 0x0002 calls neither method.
            enableAttach &= (flags & 0x0002) == 0;
            if (enableAttach)
                listener.attachEnabled();
            else if (((newFlags & 0x0002) == 0) & ((flags & 0x0002) != 0))
                listener.attachDisabled();
            flags = newFlags;
            break;
        default:
            // nothing
            break;
        }
    }

    public final @Override void open()
    {
    }

    public final @Override void close()
    {
    }
}
