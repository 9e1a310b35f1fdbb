/*
 * Keeps an ordered list of attribute-value pairs, with lookup by type, a cached timestamp check,
 * merging of flags into the type-6 pair, and appending of the type-0 end marker. The copy
 * constructor drops type-0 pairs, so a copied list can be extended before addEndMarker closes it
 * again.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

final public class AvPairList
{
    List<AvPair> pairs = new ArrayList<AvPair>();
    String domainName;
    String serverName;
    String dnsServerName;
    /**
     * Boxed so that null means "not yet computed". The first call to hasTimestamp fills it, and a
     * type-7 pair added after that call does not change the cached answer.
     */
    Boolean hasTimestamp;

    public AvPairList()
    {
        this(null);
    }

    /**
     * Construct: copies all pairs except the end marker.
     * @param info pairs to copy, or null.
     */
    public AvPairList(AvPairList info)
    {
        if (info != null)
        {
            for (AvPair pair : info.pairs)
            {
                if (pair.type != 0)
                    pairs.add(pair);
            }
        }
    }

    public final boolean hasTimestamp()
    {
        if (hasTimestamp == null)
            hasTimestamp = (findPair(7) != null);
        return hasTimestamp;
    }

    final void addEndMarker()
    {
        boolean found = false;
        int count = pairs.size();
        if (count > 0)
        {
            // Only the last pair is checked, so adding pairs after addEndMarker and then calling
            // it again appends a second marker.
            if (pairs.get(count - 1).type == 0)
                found = true;
        }
        if (!found)
            pairs.add(AvPair.EMPTY);
    }

    public final AvPair findPair(int type)
    {
        for (AvPair pair : pairs)
        {
            if (pair.type == type)
                return pair;
        }
        return null;
    }

    public final void addFlag(byte flag)
    {
        AvPair pair = findPair(6);
        if (pair == null)
        {
            // A new flags pair is a 4-byte value with the flag in byte 0 and zeros in the rest.
            pair = new AvPair(6, new byte[4]);
            pair.value[0] = flag;
            pairs.add(pair);
        }
        else
        {
            // Only byte 0 of the flags value is merged. For example, existing 0x01 with flag 0x04
            // gives 0x05.
            pair.value[0] = (byte) (pair.value[0] | flag);
        }
    }
}
