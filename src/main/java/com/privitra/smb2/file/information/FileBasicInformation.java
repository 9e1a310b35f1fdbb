/*
 * Holds the four file times and the attribute word of a file, and reads or writes them in one
 * fixed binary layout. parseFileBasicInformation and serializeToBuffer use the same field order,
 * so a parsed object written back out gives the same layout. The setters let a caller change
 * single values before serializing.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;
import com.privitra.smb2.utilities.SMB2FileTime;

public class FileBasicInformation
{
	private SMB2FileTime creationTime;
	private SMB2FileTime lastAccessTime;
	private SMB2FileTime lastWriteTime;
	private SMB2FileTime changeTime;
	private long fileAttributes;
	
	public FileBasicInformation(SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastWriteTime, SMB2FileTime changeTime, long fileAttributes)
	{
		this.creationTime = creationTime;
		this.lastAccessTime = lastAccessTime;
		this.lastWriteTime = lastWriteTime;
		this.changeTime = changeTime;
		this.fileAttributes = fileAttributes;
	}
	
	/**
	 * Layout: creation, last access, last write and change times, then a 32-bit attribute value,
	 * then 4 reserved bytes, read from the buffer's current position.
	 */
	public static FileBasicInformation parseFileBasicInformation(EndianBuffer buffer)
	{
		SMB2FileTime creationTime = SMB2FileTime.readFileTime(buffer);
		
		SMB2FileTime lastAccessTime = SMB2FileTime.readFileTime(buffer);
		SMB2FileTime lastWriteTime = SMB2FileTime.readFileTime(buffer);
		SMB2FileTime changeTime = SMB2FileTime.readFileTime(buffer);
		
		long fileAttributes = buffer.readUInt32();
		// skip the 4 reserved bytes
		buffer.skip(4);
		return new FileBasicInformation(creationTime, lastAccessTime, lastWriteTime, changeTime, fileAttributes);
	}
	
	/**
	 * Writes the fields in the order parse reads them and pads with 4 reserved bytes so the
	 * written length matches what parse consumes.
	 */
	public void serializeToBuffer(EndianBuffer buffer)
			throws IllegalArgumentException
	{
		SMB2FileTime.putFileTime(this.creationTime, buffer);
		
		SMB2FileTime.putFileTime(this.lastAccessTime, buffer);
		SMB2FileTime.putFileTime(this.lastWriteTime, buffer);
		SMB2FileTime.putFileTime(this.changeTime, buffer);
		buffer.writeUInt32(this.fileAttributes);
		buffer.writeReserved(4);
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
	
	public long getFileAttributes()
	{
		return this.fileAttributes;
	}
	
	public void setCreationTime(SMB2FileTime creationTime)
	{
		this.creationTime = creationTime;
	}
	
	public void setLastAccessTime(SMB2FileTime lastAccessTime)
	{
		this.lastAccessTime = lastAccessTime;
	}
	
	public void setLastWriteTime(SMB2FileTime lastWriteTime)
	{
		this.lastWriteTime = lastWriteTime;
	}
	
	public void setChangeTime(SMB2FileTime changeTime)
	{
		this.changeTime = changeTime;
	}
	
	public void setFileAttributes(long fileAttributes)
	{
		this.fileAttributes = fileAttributes;
	}
}
