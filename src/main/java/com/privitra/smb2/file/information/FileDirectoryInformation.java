/*
 * Parses one basic directory entry, with file times, sizes, attributes and a name, into a
 * read-only object. The constructor is package-private, so callers outside the package get
 * instances from parseFileDirectoryInformation.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;
import com.privitra.ck;
import com.privitra.smb2.utilities.SMB2FileTime;

public class FileDirectoryInformation
{
	private long   nextOffset;
	private long   fileIndex;
	private final SMB2FileTime creationTime;
	private final SMB2FileTime lastAccessTime;
	private final SMB2FileTime lastWriteTime;
	private final SMB2FileTime changeTime;
	private final long endOfFile;
	private final long allocationSize;
	private final long fileAttributes;
	private final String fileName;
	
	FileDirectoryInformation(long nextOffset, long fileIndex, String fileName, SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long endOfFile, long allocationSize, long fileAttributes)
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
		this.fileName = fileName;
	}
	
	/**
	 * Reads from the buffer's current position: two 32-bit values, four file times, two 64-bit
	 * sizes, the attributes, the name length and then the name. There is no EA size or short name
	 * between the length and the name.
	 */
	public static FileDirectoryInformation parseFileDirectoryInformation(EndianBuffer buffer)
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
		// The length field is halved before it is passed to readString; for example 14 becomes 7.
		// The int cast happens before the division.
		String fileName = buffer.readString(ck.c, (int)fileNameLength / 2);
		return new FileDirectoryInformation(nextOffset, fileIndex, fileName, creationTime, lastAccessTime, lastWriteTime, changeTime, endOfFile, allocationSize, fileAttributes);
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
	
	public String getFileName()
	{
		return this.fileName;
	}
}
