/*
 * Parses one directory entry that carries both a long and a short file name into a read-only
 * object. The parser reads fixed-size fields in order and then the two names. nextOffset is kept
 * as read and is not used here to move the buffer.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;
import com.privitra.ck;
import com.privitra.smb2.utilities.SMB2FileTime;

public class FileBothDirectoryInformation
{
	private long nextOffset;
	private long fileIndex;
	private final SMB2FileTime creationTime;
	private final SMB2FileTime lastAccessTime;
	private final SMB2FileTime lastWriteTime;
	private final SMB2FileTime changeTime;
	private final long endOfFile;
	private final long allocationSize;
	private final long fileAttributes;
	private final long eaSize;
	private final String shortName;
	private final String fileName;
	
	public FileBothDirectoryInformation(long nextOffset, long fileIndex, String fileName, SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long endOfFile, long allocationSize, long fileAttributes, long eaSize, String shortName)
	{
		this.nextOffset = nextOffset;
		this.fileIndex = fileIndex;
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.changeTime = changeTime;
		this.endOfFile = endOfFile;
		this.allocationSize = allocationSize;
		this.fileAttributes = fileAttributes;
		this.eaSize = eaSize;
		this.shortName = shortName;
		this.fileName = fileName;
	}
	
	/**
	 * Reads one entry from the buffer's current position: two 32-bit values, four file times, two
	 * 64-bit sizes, three 32-bit values, a short-name length byte, a reserved byte, a 24-byte
	 * short-name area and then the long name.
	 */
	public static FileBothDirectoryInformation parseFileBothDirectoryInformation(EndianBuffer buffer)
	{
		long nextOffset = buffer.readUInt32();
		long fileIndex = buffer.readUInt32();
		SMB2FileTime creationTime = SMB2FileTime.readFileTime(buffer);
		
		SMB2FileTime lastAccessTime = SMB2FileTime.readFileTime(buffer);
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(buffer);
		SMB2FileTime changeTime = SMB2FileTime.readFileTime(buffer);
		
		long endOfFile = buffer.readUInt64();
		long allocationSize = buffer.readUInt64();
		long fileAttributes = buffer.readUInt32();
		long fileNameLength = buffer.readUInt32();
		long eaSize = buffer.readUInt32();
		
		byte shortNameLength = buffer.readByte();
		
		// skip the reserved byte
		buffer.skip(1);
		
		// All 24 bytes are always consumed so the long name starts right after the area, but only
		// the first shortNameLength bytes are decoded; a length byte above 127 reads as negative
		// and, like a length over 24, makes the String constructor throw.
		byte[] shortNameBytes = buffer.readRawBytes(24);
		String shortName = new String(shortNameBytes, 0, shortNameLength, ck.c);
		// The name length field is halved before it is passed to readString; for example a length
		// of 20 gives 10.
		String fileName = buffer.readString(ck.c, (int)fileNameLength / 2);
		return new FileBothDirectoryInformation(nextOffset, fileIndex, fileName, creationTime, lastAccessTime, lastWriteTime, changeTime, endOfFile, allocationSize, fileAttributes, eaSize, shortName);
	}
	
	public long getNextOffset()
	{
		return this.nextOffset;
	}
	
	public long getFileIndex()
	{
		return this.fileIndex;
	}
	
	public SMB2FileTime getCreationTime()
	{
		return this.creationTime;
	}
	
	public SMB2FileTime getLastAccessTime()
	{
		return this.lastAccessTime;
	}
	
	public SMB2FileTime getLastWriteTime()
	{
		return this.lastWriteTime;
	}
	
	public SMB2FileTime getChangeTime()
	{
		return this.changeTime;
	}
	
	public long getEndOfFile()
	{
		return this.endOfFile;
	}
	
	public long getAllocationSize()
	{
		return this.allocationSize;
	}
	
	public long getFileAttributes()
	{
		return this.fileAttributes;
	}
	
	public long getEaSize()
	{
		return this.eaSize;
	}
	
	public String getShortName()
	{
		return this.shortName;
	}
	
	public String getFileName()
	{
		return this.fileName;
	}
}
