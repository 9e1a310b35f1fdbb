/*
 * Carries one delete-pending flag and writes it to a buffer as a single boolean.
 */
package com.privitra.smb2.file.information;

import com.privitra.EndianBuffer;

public class FileDispositionInformation
{
	private boolean deletePending;
	
	/**
	 * Defaults to true, so the no-argument form always marks the file for deletion.
	 */
	public FileDispositionInformation()
	{
		this.deletePending = true;
	}
	
	public FileDispositionInformation(boolean deletePending)
	{
		this.deletePending = deletePending;
	}
	
	public void writeToBuffer(EndianBuffer buffer)
			throws IllegalArgumentException
	{
		buffer.writeBoolean(this.deletePending);
	}
	
	public boolean isDeletePending()
	{
		return this.deletePending;
	}
}
