/*
 * Routes dynamic-channel events from the DynamicVirtualChannel base to registered handlers. A
 * handler is found by name when a create request arrives, and by the numeric id assigned then when
 * data or a close arrives. addChannel gives each handler a back reference to this manager so it
 * can send through it. Closing a channel resets the handler's id to -1 without removing it, while
 * close() empties the whole list.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class DynamicChannelManager extends DynamicVirtualChannel
{
    public ArrayList<VirtualChannelHandler> listeners =
            new ArrayList<VirtualChannelHandler>();

    public final void addChannel(VirtualChannelHandler channel)
    {
        // Must be set before the handler sends anything, since sendViaManager goes through mgt.
        channel.mgt = this;
        listeners.add(channel);
    }

    @Override
    public final boolean hasChannelNamed(String name)
    {
        if (findChannelByName(name) != null)
            return true;
        return false;
    }

    @Override
    public final void setChannelId(String channelName, int channelId)
    {
        VirtualChannelHandler listener;
        // Only the first handler with a matching name gets the id. process checks hasChannelNamed
        // before calling this.
        if ( (listener = findChannelByName(channelName)) != null)
            listener.channelId = channelId;
    }

    @Override
    public final boolean hasChannelId(int channelId)
    {
        if (findChannelById(channelId) != null)
            return true;
        return false;
    }

    @Override
    public final void closeChannelId(int channelId)
    {
        if (findChannelById(channelId) != null)
        {
            // Resetting to -1 keeps the handler registered, so a later create request with its
            // name can give it a new id.
            findChannelById(channelId).channelId = -1;
            return;
        }
        System.out.println("xxx: listener id:" + channelId);
    }

    @Override
    public final void dispatchData(int channelId, DataView data)
throws IOException, CryptoException
    {
        VirtualChannelHandler listener = findChannelById(channelId);
        if (listener == null)
            return;  // no channel is open under this id: its data is dropped
        try
        {
            listener.handleData(data);
        }
        catch (IOException|CryptoException e)
        {
            // Both checked exception types are rethrown wrapped in an IOException, so a
            // CryptoException from a handler reaches callers as the cause.
            throw new IOException(e);
        }
    }

    public final @Override void open()
    {
    }

    public final @Override void close()
    {
        for (int i = listeners.size() - 1; i >= 0; --i)
        {
            listeners.remove(i);
        }
    }

    public final VirtualChannelHandler findChannelByName(String channelName)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            // equals is called on channelName, so a null name throws NullPointerException. The
            // first match in registration order wins.
            if (channelName.equals(listeners.get(i).getChannelName()))
                return listeners.get(i);
        }
        return null;
    }

    private final VirtualChannelHandler findChannelById(int channelId)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            if (channelId == listeners.get(i).channelId)
                return listeners.get(i);
        }
        return null;
    }
}
