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
        int base = in.a_4;
        next = (int) in.a_11();
        int nameOffset = in.b();
        int nameLength = in.b();
        // Skips the same 2 bytes that writeTo emits between name length and data offset.
        in.b_3(2);
        int dataOffset = in.b();
        int dataLength = (int) in.a_11();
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
        in.a_4 = base + nameOffset;
        name = in.a_8(nameLength);
    }

    private void readData(EndianBuffer in, int base, int dataOffset, int dataLength){
        if(dataOffset==0||dataLength<=0){
            return;
        }
        in.a_4 = base + dataOffset;
        data = in.a_8(dataLength);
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
        int base = out.b;
        // Example: a 4-byte name padded by 4 and 20 bytes of data padded by 4 give data offset 24
        // and next offset 48.
        int namePadding = (int) Padding.calculatePadding(name.length, 8);
        int dataPadding = (int) Padding.calculatePadding(data.length, 8);
        // Next
        if(next){
            out.a_10(calculateNextOffset(namePadding, dataPadding));
        }else{
            out.a_10(0);
        }
        // Name offset
        out.a_10(16);
        // Name length
        out.a_10(name.length);
        out.c_2(2);
        // Data offset
        int dataOffset = calculateDataOffset(namePadding);
        out.a_10(dataOffset);
        // Data length
        out.a(data.length);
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
            out.a_4(base+16);
            out.a_9(name, name.length);
            out.c_2(namePadding);
        }
    }

    private void writeData(EndianBuffer out, int base, int dataOffset){
        // The data offset is at least 16 here, so only empty data skips the write; the offset
        // field still points past the name.
        if(dataOffset==0||data.length<=0){
            return;
        }
        out.a_4(base + dataOffset);
        out.a_9(data, data.length);
    }
}
