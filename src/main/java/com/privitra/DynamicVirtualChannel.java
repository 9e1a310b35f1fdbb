/*
 * Implements the drdynvc static channel. process decodes each incoming PDU header into a command,
 * a length-size code and a channel-id size code. It answers create, close and capability requests,
 * and passes data to the subclass through dispatchData, joining fragmented messages per channel id
 * in a ReassemblyState. Outgoing payloads go through sendFragmented: one PDU when the payload fits
 * in 1600 bytes, otherwise a first PDU carrying the total length followed by data PDUs from
 * sendChunk. Both outgoing paths share one reusable 1600-byte buffer, and sendFragmented is
 * synchronized around it.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class DynamicVirtualChannel extends AbstractChannel
{
    private DataView sendBuffer;
    private ReassemblyState reassembly = new ReassemblyState();

    public @Override int getFlags()
    {
        return 0xC0800000;
    }

    public @Override String getName()
    {
        return "drdynvc";
    }

    protected abstract boolean hasChannelNamed(String name);
    protected abstract void setChannelId(String channelName, int channelId);
    protected abstract boolean hasChannelId(int channelId);
    protected abstract void closeChannelId(int channelId);
    protected abstract void dispatchData(int channelId, DataView data)
throws IOException, CryptoException;

    @SuppressWarnings("fallthrough")
    public @Override void process(DataView data)
throws IOException, CryptoException, InterruptedException
    {
        // The header byte packs the command in the high four bits, a length-size code in bits 2-3
        // and an id-size code in bits 0-1. For example, 0x21 gives cmd 2, sp 0 and cbId 1.
        int header = data.getByte();
        int cmd = header >> 4;
        int sp = (header >> 2) & 0x3;
        int cbId = (header >> 0) & 0x3;
        if (cbId > 2)
            throw new IOException("Invalid cbID: " + cbId);
        // Size codes 0, 1 and 2 map to 1, 2 and 4 bytes, so cbId 1 reads a 2-byte channel id.
        int cbIdValue = 1 << cbId;
        int channelId = readUnsigned(cbIdValue, data);

        switch (cmd)
        {
        case 1:  // create request
            String channelName = data.getAscllString();
            int status;
            if (hasChannelNamed(channelName))
            {
                setChannelId(channelName, channelId);
                status = 0;
            }
            else
            {
                status = 0xC0000001;  // failure
            }
            // The reply holds one header byte, the id in the same width as the request, and a
            // 4-byte status, which is where cbIdValue + 5 comes from.
            DataView out = new DataView(cbIdValue + 5);
            out.setByte(0x10 | cbId);
            writeUnsigned(channelId, cbIdValue, out);
            out.setLittleEndian32(status);
            out.markEnd();
            sendData(out);
            break;  // end of create request

        case 4:  // close
            // An unknown id gets no reply at all.
            if (hasChannelId(channelId))
            {
                closeChannelId(channelId);
                out = new DataView(1 + cbIdValue);
                out.setByte(0x40 | cbId);
                writeUnsigned(channelId, cbIdValue, out);
                out.markEnd();
                sendData(out);
                // Drops any partly joined message for this id, so a reopened channel does not
                // continue an old one.
                reassembly.slots.remove(channelId);
            }
            break;  // end of close

        case 2:  // first part of data
            if (sp > 2)
                throw new IOException("Invalid Sp: " + sp);
            // Here sp sizes the total-length field, not the channel id.
            int len = readUnsigned(1 << sp, data);
            int currLen = data.left();
            // A first fragment may not be longer than the declared total. When the lengths are
            // equal the message is already complete and is delivered without copying.
            if (len < 0 || len < currLen)
                throw new IOException("Invalid DVC data length: " + len
                        + " fragment length: " + currLen);
            if (len == currLen)
            {
                dispatchData(channelId, data);
                break;
            }
            // start collecting a fragmented message
            ReassemblyState.Slot slot;
            // One slot is kept per channel id and reused. Its buffer is reset to the new total
            // rather than allocated again.
            if ((slot = reassembly.slots.get(channelId)) == null)
            {
                slot = reassembly.new Slot();
                reassembly.slots.put(channelId, slot);
            }
            slot.remaining = len;
            if (slot.buffer == null)
                slot.buffer = new DataView(len);
            else
                slot.buffer.reset(len);
            // Copies the bytes left in this PDU and lowers remaining by that count. For example, a
            // total of 5000 with 1590 bytes here leaves 3410.
            slot.appendBytes(data.getData(), data.getPosition(), currLen);
            break;  // end of first part of data

        case 3:  // data
            int remainLength;
            currLen = data.left();
            // A data PDU with no slot, or with nothing left to collect, is delivered on its own as
            // a complete message.
            remainLength = ((slot = reassembly.slots.get(channelId)) == null) ? 0 : slot.remaining;
            if (remainLength > 0)
            {
                // If the PDU holds more bytes than are still expected, only the expected count is
                // appended.
                if (remainLength < currLen)
                {
                    System.out.println("xx data, remainLength: " + remainLength
                            + " currLen: " + currLen);
                    currLen = remainLength;
                    remainLength = 0;
                }
                else
                    remainLength -= currLen;
                if (remainLength < 0)
                    throw new RuntimeException("data remainLength:" + remainLength);
                slot = reassembly.slots.get(channelId);
                slot.appendBytes(data.getData(), data.getPosition(), currLen);

                // remaining reaches 0 once the appended bytes add up to the declared total, for
                // example 1590 + 1600 + 1810 = 5000.
                if (slot.remaining == 0)
                {
                    slot = reassembly.slots.get(channelId);
                    DataView buffer = slot.buffer;
                    // markEnd fixes the end at the written position, as it does for outgoing
                    // views, and rewinding to 0 lets the handler read from the first byte.
                    buffer.markEnd();
                    buffer.setPosition(0);
                    if (slot.remaining != 0)
                    {
                        System.out.println("xxxx slot remaining: "
                            + slot.remaining);
                        slot.remaining = 0;
                    }
                    dispatchData(channelId, buffer);
                }
            }
            else
            {
                dispatchData(channelId, data);
            }
            break;  // end of data

        case 5:  // capability
            // The request's 16-bit field is read but not used. The reply is header 0x50, one
            // skipped byte and the 16-bit value 2.
            data.getLittleEndian16();
            out = new DataView(4);
            out.setByte(0x50);
            out.skipPosition(1);
            out.setLittleEndian16(2);
            out.markEnd();
            sendData(out);
            break;  // end of capability

        // Commands 6 to 9 are recognized but not supported, and fail with an IOException just like
        // unknown ones.
        case 6:
        case 7:
        case 8:
        case 9:
            throw new IOException("Unhandled DVC cmd:" + cmd);

        default:
            throw new IOException("invalid DVC cmd:" + cmd);
        }
    }

    /**
     * Returns the smallest size code whose width holds val. For example, 255 gives 0, 256 gives 1
     * and 65536 gives 2.
     */
    private static final int tagForSize(int val)
    {
        if (val <= 0xff)
            return 0;
        else if (val <= 0xffff)
            return 1;
        else
            return 2;
    }

    private static final int readUnsigned(int size, DataView data)
    {
        switch (size)
        {
        case 1:
            return data.getByte();
        case 2:
            return data.getLittleEndian16();
        // Size 4, and any size other than 1 or 2, reads 4 bytes. The cast to int turns values of
        // 2^31 or more negative.
        default:
            return (int) data.getLittleEndian32();
        }
    }


    private static final void writeUnsigned(int val, int size, DataView data)
    {
        switch (size)
        {
        case 1:
            data.setByte(val);
            break;
        case 2:
            data.setLittleEndian16(val);
            break;
        default:
            data.setLittleEndian32(val);
            break;
        }
    }

    private DataView getBuffer()
    {
        // Created on first use and rewound on every call, so earlier contents are overwritten. A
        // caller must finish sending before fetching the buffer again.
        if (sendBuffer == null)
            sendBuffer = new DataView(1600);
        sendBuffer.setPosition(0);
        return sendBuffer;
    }

    private int sendChunk(DataView data, int channelId)
throws IOException, CryptoException
    {
        // Length is measured from the view's start mark to its end, not from the read position.
        int start = data.getStart();
        int len = data.getEnd() - start;

        int channelIdTag = tagForSize(channelId);
        int channelIdSize;
        switch (channelIdTag)
        {
        case 0:
            channelIdSize = 1;
            break;
        case 1:
            channelIdSize = 2;
            break;
        case 2:
            channelIdSize = 4;
            break;
        // tagForSize only returns 0 to 2, so this branch is not reached.
        default:
            throw new RuntimeException("Invalid length tag: "
                    + channelIdTag);
        }
        // header byte, channel id and payload must fit into the buffer
        if (len + channelIdSize + 1 > 1600)
            len = 1600 - 1 - channelIdSize;

        DataView buf;
        buf = getBuffer();
        // 0x30 is the data command with sp 0, since data PDUs carry no total length. With a 1-byte
        // id, a chunk carries at most 1598 payload bytes.
        buf.setByte(0x30 | channelIdTag);
        writeUnsigned(channelId, channelIdSize, buf);
        buf.copyFromPacket(data, start, buf.getPosition(), len);
        buf.skipPosition(len);
        buf.markEnd();
        sendData(buf);
        // Returns the number of bytes sent, so the caller can move the start mark forward by that
        // much.
        return len;
    }

    // sends the data in one pdu, or as a first pdu followed by data pdus
    public final synchronized void sendFragmented(DataView data, int channelId)
throws IOException, CryptoException
    {
        int start = data.getStart();
        int len = data.getEnd() - start;
        int lenTag = tagForSize(len);
        int lenSize = 1 << lenTag;
        int channelIdTag = tagForSize(channelId);
        int channelIdSize = 1 << channelIdTag;
        DataView buf = getBuffer();

        // If the payload fits in one PDU, it is sent as a plain data PDU with no length field.
        if (len + channelIdSize + 1 <= 1600)
        {
            sendChunk(data, channelId);
            return;
        }
        // The first PDU carries command 2, the size code of the total length in bits 2-3 and the
        // id size code in bits 0-1.
        buf.setByte(0x20 | (lenTag << 2) | channelIdTag);
        writeUnsigned(channelId, channelIdSize, buf);
        writeUnsigned(len, lenSize, buf);

        // Room left after the header byte, the id and the length field. For example, a total of
        // 5000 (2-byte length) with id 3 gives 1599 - 2 - 1 = 1596 bytes.
        len = 1599 - lenSize - channelIdSize;
        buf.copyFromPacket(data, start, buf.getPosition(), len);
        buf.skipPosition(len);
        buf.markEnd();
        sendData(buf);

        // Moving the caller's start mark past what was sent lets sendChunk take the next part,
        // until start reaches end. Continuing the 5000-byte example, the chunks are 1596, 1598,
        // 1598 and 208 bytes, and the view is left with start equal to end.
        start += len;
        data.setStart(start);
        while (data.getEnd() - data.getStart() > 0)
        {
            len = sendChunk(data, channelId);
            start += len;
            data.setStart(start);
        }

    }
}
