/*
 * Holds a file's access flags. The static parser reads them as one 32-bit value, and the getter
 * returns them unchanged; the value is fixed after construction.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;

public class FileAccessInformation
{
	private final long accessFlags;
	
	public FileAccessInformation(long accessFlags)
	{
		this.accessFlags = accessFlags;
	}
	
	/**
	 * The whole structure is this single access-flags value.
	 */
	public static FileAccessInformation parseFileAccessInformation(EndianBuffer buffer)
	{
		// Only this one field is read, so the buffer is left just past the value.
		long accessFlags = buffer.readUInt32();
		
		return new FileAccessInformation(accessFlags);
	}
	
	public long getAccessFlags()
	{
		return this.accessFlags;
	}
}
