/*
 * Holds one attribute-value pair, made of a 16-bit type and an optional raw value. read parses a
 * pair from a little-endian stream, and toString picks a rendering based on the type. A null value
 * counts as empty: its length is 0 and its string form is "".
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import net.renvatec.utils.DataView;

public final class AvPair
{
    /**
     * Type id. Type 0 marks the end of a list, both here in toString and in AvPairList.
     */
    int type;
    byte[] value;

    /**
     * Returns the valueLen in AttributeValuePair structure.
     */
    public final int getValueLength()
    {
        return value == null ? 0 : value.length;
    }

    public final String getValueString()
throws UnsupportedEncodingException
    {
        return value == null ? "" : new String(value, "UTF-16LE");
    }

    /**
     * Reads a pair: 16-bit id, 16-bit length, then the value.
     */
    public static AvPair read(DataView in)
    {
        AvPair pair = new AvPair();
        pair.type = in.getLittleEndian16();
        // When the length is 0, no bytes are read and value stays null, which getValueLength
        // reports as 0.
        int len = in.getLittleEndian16();
        if (len > 0)
            pair.value = in.getBytes(len);
        return pair;
    }

    public static final AvPair EMPTY =
            new AvPair(0, null);

    public AvPair()
    {
    }

    public AvPair(int type, byte[] value)
    {
        this.type = type;
        this.value = value;
    }

    public @Override String toString()
    {
        StringBuilder builder = new StringBuilder("id:");
        builder.append(this.type);
        builder.append(", value:");
        
        // A type not listed below, such as 8, appends nothing after "value:".
        switch (this.type)
        {
        case 0:  // end of list
            builder.append("EOL");
            break;
        case 1:  // name values
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
            try
            {
                builder.append(this.getValueString());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            break;
        case 6:  // flags
            // Flags are shown as the little-endian 32-bit number in the first four value bytes.
            builder.append(DataUtil.getLittleEndian32(value, 0));
            break;
        case 7:  // timestamp
            builder.append(Arrays.toString(value));
            break;
        }
        return builder.toString();
    }
}
