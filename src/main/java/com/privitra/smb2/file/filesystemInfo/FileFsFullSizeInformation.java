/*
 * Holds full file system size data parsed from a buffer and turns allocation-unit counts into byte
 * totals.
 */
package com.privitra.smb2.file.filesystemInfo;

import com.privitra.EndianBuffer;

public class FileFsFullSizeInformation
{
	private long totalAllocationUnits;
	private long callerAvailableAllocationUnits;
	private long actualAvailableAllocationUnits;
	private long sectorsPerAllocationUnit;
	private long bytesPerSector;
	
	public FileFsFullSizeInformation(long totalAllocationUnits, long callerAvailableAllocationUnits, long actualAvailableAllocationUnits, long sectorsPerAllocationUnit, long bytesPerSector)
	{
		this.totalAllocationUnits = totalAllocationUnits;
		this.callerAvailableAllocationUnits = callerAvailableAllocationUnits;
		this.actualAvailableAllocationUnits = actualAvailableAllocationUnits;
		this.sectorsPerAllocationUnit = sectorsPerAllocationUnit;
		this.bytesPerSector = bytesPerSector;
	}
	
	public long getTotalAllocationUnits()
	{
		return this.totalAllocationUnits;
	}
	
	public long getCallerAvailableAllocationUnits()
	{
		return this.callerAvailableAllocationUnits;
	}
	
	public long getActualAvailableAllocationUnits()
	{
		return this.actualAvailableAllocationUnits;
	}
	
	public long getSectorsPerAllocationUnit()
	{
		return this.sectorsPerAllocationUnit;
	}
	
	public long getBytesPerSector()
	{
		return this.bytesPerSector;
	}
	
	/**
	 * Reads three 64-bit unit counts, then two 32-bit values, 32 bytes in all, in this fixed order
	 * from the buffer's current position.
	 */
	public static FileFsFullSizeInformation parseFileFsFullSizeInformation(EndianBuffer buffer)
	{
		long totalUnits = buffer.readUInt64();
		long callerAvailableUnits = buffer.readUInt64();
		long actualAvailableUnits = buffer.readUInt64();
		
		long sectorsPerUnit = buffer.readUInt32();
		long bytesPerSector = buffer.readUInt32();
		return new FileFsFullSizeInformation(totalUnits, callerAvailableUnits, actualAvailableUnits, sectorsPerUnit, bytesPerSector);
	}
	
	/**
	 * Units times sectors per unit times bytes per sector; for example 1000 units × 8 × 512 gives
	 * 4,096,000 bytes. This is plain long arithmetic, so a product beyond Long.MAX_VALUE wraps.
	 */
	public long getActualFreeSpace()
	{
		return this.actualAvailableAllocationUnits * this.sectorsPerAllocationUnit * this.bytesPerSector;
	}
	
	/**
	 * Same product as getActualFreeSpace but built from the total unit count.
	 */
	public long getTotalSpace()
	{
		return this.totalAllocationUnits * this.sectorsPerAllocationUnit * this.bytesPerSector;
	}
}
