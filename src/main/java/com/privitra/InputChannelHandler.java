/*
 * Handles the dynamic input channel. Each message starts with a 16-bit event id and a 32-bit
 * length. Event 1 is answered with a fixed 16-byte reply sent through the manager, and other
 * events are ignored. The static writeCompact helpers encode integers in a variable number of
 * bytes, with the size held in the top bits of the first byte.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Input virtual channel impl.
 */
public final class InputChannelHandler extends VirtualChannelHandler
{
    public final @Override String getChannelName()
    {
        return "Microsoft::Windows::RDS::Input";
    }

    public final @Override void handleData(DataView in)
throws IOException, CryptoException
    {
        int eventId = in.getLittleEndian16();
        in.getLittleEndian32();  // pdu length
        switch (eventId)
        {
        case 1:
            // The 4 bytes after the header are skipped because the reply does not depend on them.
            in.skipPosition(4);

            // The reply is event id 2, length 16, two 32-bit values and one 16-bit value, which
            // fills 2 + 4 + 4 + 4 + 2 = 16 bytes.
            DataView out = new DataView(16);
            out.setLittleEndian16(2);
            out.setLittleEndian32(16);  // pdu length
            out.setLittleEndian32(3);
            out.setLittleEndian32(65536);
            out.setLittleEndian16(256);
            out.markEnd();
            sendViaManager(out);
            return;
        case 4:
            return;
        case 5:
            return;
        default:
            return;
        }
    }

    public static final int writeCompactUnsigned(DataView data, int value)
    {
        // Values under 128 take one byte. Otherwise the high bit marks a two-byte form, so 300
        // (0x12C) is written as 0x81 0x2C.
        if (value < 128)
        {
            data.setByte(value);
            return 1;
        }
        data.setByte(0x80 | (value >> 8));
        data.setByte(value & 0xFF);
        return 2;
    }

    public static final int writeCompactSigned(DataView data, int value)
    {
        boolean isMinus = value < 0;
        int absval = Math.abs(value);
        // The top two bits of the first byte give the length, bit 0x20 gives the sign, and the
        // rest holds the magnitude. For example, -300 is written as 0x61 0x2C.
        if (absval < 0x20) // 5 bit
        {
            data.setByte(isMinus ? absval | 0x20 : absval);
            return 1;
        }
        else if (absval < 0x2000)  // 13 bit
        {
            int firstByte = 0x40 | absval >> 8;
            if (isMinus)
                firstByte |= 0x20;
            data.setByte(firstByte);
            data.setByte(absval & 0xFF);
            return 2;
        }
        else if (absval < 0x200000) // 21 bit
        {
            int firstByte = 0x80 | absval >> 16;
            if (isMinus)
                firstByte |= 0x20;
            data.setByte(firstByte);
            data.setByte((absval >> 8) & 0xFF);
            data.setByte(absval & 0xFF);
            return 3;
        }
        else if (absval < 0x20000000) // 29 bit
        {
            int firstByte = 0xC0 | absval >> 24;
            if (isMinus)
                firstByte |= 0x20;
            data.setByte(firstByte);
            data.setByte((absval >> 16) & 0xFF);
            data.setByte((absval >> 8) & 0xFF);
            data.setByte(absval & 0xFF);
            return 4;
        }
        else
            return 0;
    }
}
