/*
 * Base class for dynamic channel handlers. The manager sets mgt when a handler is registered and
 * assigns channelId when the channel is created. sendViaManager then sends data through the
 * manager under that id.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class VirtualChannelHandler
{
    DynamicChannelManager mgt;
    int channelId = -1;  // not open

    public abstract String getChannelName();
    public abstract void handleData(DataView in)
throws IOException, CryptoException;

    protected final void sendViaManager(DataView out)
throws IOException, CryptoException
    {
        // Data is split into PDUs by the manager's sendFragmented under the current id, which is
        // -1 before a create request or after a close.
        mgt.sendFragmented(out, channelId);
    }
}
