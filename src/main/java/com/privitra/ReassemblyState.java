/*
 * Tracks reassembly per channel. Each channel id maps to a slot holding a buffer and the count of
 * bytes still expected, and appendBytes copies into the buffer and lowers that count.
 */
package com.privitra;

import java.util.Hashtable;

import net.renvatec.utils.DataView;

final public class ReassemblyState
{
    Hashtable<Integer, Slot> slots = new Hashtable<Integer, Slot>();

    final class Slot
    {
        int remaining;
        DataView buffer;

        Slot() { }

        final void appendBytes(byte[] data, int offset, int len)
        {
            buffer.copyFromByteArray(data, offset, buffer.getPosition(), len);
            buffer.skipPosition(len);
            remaining -= len;
        }
    }
}
