/*
 * Holds a file's standard information record (allocation size, end of file, link count,
 * delete-pending and directory flags) and moves it to and from a DataView.
 * parseFileStandardInformation reads the fields in a fixed order, and serializeToBuffer writes
 * them back in that same order, so the two must change together. Only the end-of-file value can
 * change after construction.
 */
package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;

/////
//
// FileStandardInformation
//
/////

public class FileStandardInformation {

    private final long allocationSize;
    /**
     * Not final, unlike the other fields, so that setEndOfFile can update it after the record is
     * built or parsed.
     */
    private long endOfFile;
    private final long numberOfLinks;
    private final boolean deletePending;
    private final boolean directory;

    /////
    //
    // Constructor
    //
    /////

    public FileStandardInformation(long allocationSize, long endOfFile, long numberOfLinks,
                                 boolean deletePending, boolean directory) {
        this.allocationSize = allocationSize;
        this.endOfFile = endOfFile;
        this.numberOfLinks = numberOfLinks;
        this.deletePending = deletePending;
        this.directory = directory;
    }

    /////
    //
    // Factory methods
    //
    /////

    public static FileStandardInformation parseFileStandardInformation(DataView view) {
        // Reads must follow the same field order and widths as serializeToBuffer, or every later
        // field will be misaligned.
        long allocationSize = view.readInt64();
        long endOfFile = view.readInt64();
        // The link count is read as a 32-bit value but stored in a long.
        long numberOfLinks = view.readInt32();
        boolean deletePending = view.readBoolean();
        boolean directory = view.readBoolean();
        // Two reserved bytes
        view.skip(2);
        return new FileStandardInformation(allocationSize, endOfFile, numberOfLinks, deletePending, directory);
    }

    /////
    //
    // Serialization
    //
    /////

    public void serializeToBuffer(DataView view) throws IllegalArgumentException {
        view.writeInt64(allocationSize);
        view.writeInt64(endOfFile);
        view.writeInt32(numberOfLinks);
        view.writeBoolean(deletePending);
        view.writeBoolean(directory);
        // Pads the two reserved bytes that the parser skips, which keeps the written layout the
        // same length as the one parsed.
        view.writeReserved(2);
    }

    /////
    //
    // Accessors
    //
    /////

    public long getAllocationSize() {
        return allocationSize;
    }

    public long getEndOfFile() {
        return endOfFile;
    }

    public long getNumberOfLinks() {
        return numberOfLinks;
    }

    public boolean isDeletePending() {
        return deletePending;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Changes only endOfFile, and allocationSize is left as it was.
     */
    public void setEndOfFile(long endOfFile) {
        this.endOfFile = endOfFile;
    }

    /////
    //
    // Debugging
    //
    /////

    @Override
    public String toString() {
        return "{" +
                "AllocationSize = " + allocationSize +
                "; EndOfFile = " + endOfFile +
                "; NumberOfLinks = " + numberOfLinks +
                "; DeletePending = " + deletePending +
                "; Directory = " + directory +
                "}";
    }
}
