/*
 * Wraps one end-of-file position, read and written as a single unsigned 64-bit value.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;

public class FileEndOfFileInformation
{
	private long endOfFile;
	
	public FileEndOfFileInformation(long endOfFile)
	{
		this.endOfFile = endOfFile;
	}
	
	public static FileEndOfFileInformation parseFileEndOfFileInformation(EndianBuffer buffer)
	{
		long endOfFile = buffer.readUInt64();
		return new FileEndOfFileInformation(endOfFile);
	}
	
	/**
	 * Mirrors parseFileEndOfFileInformation, so a parsed value written back keeps the same 8-byte
	 * layout.
	 */
	public void serializeToBuffer(EndianBuffer buffer)
			throws IllegalArgumentException
	{
		buffer.writeUInt64(this.endOfFile);
	}
	
	public long getEndOfFile()
	{
		return this.endOfFile;
	}
	
	public void setEndOfFile(long endOfFile)
	{
		this.endOfFile = endOfFile;
	}
}
