package com.privitra.smb2.common;

import com.privitra.EndianBuffer;
import com.privitra.smb2.utilities.Padding;

public class SMB2CreateContext {

    private int next;
    private byte[] name;
    private byte[] data;

    public int getNext() {
        return next;
    }

    public byte[] getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Parse from buffer.
     * @param in
     */
    public void readFromBuffer(EndianBuffer in){
        // Name and data offsets are relative to the start of this context, not to the buffer.
        int base = in.readPosition;
        next = (int) in.readUInt32();
        int nameOffset = in.readUInt16();
        int nameLength = in.readUInt16();
        // Skips the same 2 bytes that writeTo emits between name length and data offset.
        in.skip(2);
        int dataOffset = in.readUInt16();
        int dataLength = (int) in.readUInt32();
        // Context name
        readName(in, base, nameOffset, nameLength);
        // Context data
        readData(in, base, dataOffset, dataLength);
    }

    private void readName(EndianBuffer in, int base, int nameOffset, int nameLength){
        // A zero offset or non-positive length leaves name null.
        if(nameOffset==0||nameLength<=0){
            return;
        }
        // Moves the buffer position, so after reading it sits after name or data, not at the next
        // context; callers use next for that.
        in.readPosition = base + nameOffset;
        name = in.readRawBytes(nameLength);
    }

    private void readData(EndianBuffer in, int base, int dataOffset, int dataLength){
        if(dataOffset==0||dataLength<=0){
            return;
        }
        in.readPosition = base + dataOffset;
        data = in.readRawBytes(dataLength);
    }

    /**
     * Write context. The next offset depends on parameter next. The rest offsets
     * depend on the length of name and data but not the 'next'. For example, the
     * next offset is 0 if next=false, but the data offset is still 16 bytes fixed
     * length + name length + padding for name.
     * @param out
     * @param next
     * @throws IllegalArgumentException
     */
    public void writeTo(EndianBuffer out, boolean next) throws IllegalArgumentException{
        // Name and data must be non-null; empty arrays are fine. Offsets are relative to base.
        int base = out.writePosition;
        // Example: a 4-byte name padded by 4 and 20 bytes of data padded by 4 give data offset 24
        // and next offset 48.
        int namePadding = (int) Padding.calculatePadding(name.length, 8);
        int dataPadding = (int) Padding.calculatePadding(data.length, 8);
        // Next
        if(next){
            out.writeUInt16(calculateNextOffset(namePadding, dataPadding));
        }else{
            out.writeUInt16(0);
        }
        // Name offset
        out.writeUInt16(16);
        // Name length
        out.writeUInt16(name.length);
        out.writeReserved(2);
        // Data offset
        int dataOffset = calculateDataOffset(namePadding);
        out.writeUInt16(dataOffset);
        // Data length
        out.writeUInt32(data.length);
        // Context name
        writeName(out, base, namePadding);
        // Context data
        writeData(out, base, dataOffset);
    }

    /**
     * Equals the next offset, so contexts written back to back line up with their chain.
     */
    public int calculateContextLength(){
        int namePadding = (int) Padding.calculatePadding(name.length, 8);
        int dataPadding = (int) Padding.calculatePadding(data.length, 8);
        return calculateNextOffset(namePadding, dataPadding);
    }

    public int calculateNextOffset(int namePadding, int dataPadding){
        return calculateDataOffset(namePadding) + data.length + dataPadding;
    }

    /**
     * Data offset depends on the 16 bytes fixed header, the name length and its
     * padding.
     * @param namePadding
     * @return
     */
    private int calculateDataOffset(int namePadding){
        return 16 + name.length + namePadding;
    }

    private void writeName(EndianBuffer out, int base, int namePadding){
        if(name.length>0){
            // The name always starts right after the 16-byte fixed header.
            out.setWritePosition(base+16);
            out.writeRawBytes(name, name.length);
            out.writeReserved(namePadding);
        }
    }

    private void writeData(EndianBuffer out, int base, int dataOffset){
        // The data offset is at least 16 here, so only empty data skips the write; the offset
        // field still points past the name.
        if(dataOffset==0||data.length<=0){
            return;
        }
        out.setWritePosition(base + dataOffset);
        out.writeRawBytes(data, data.length);
    }
}
