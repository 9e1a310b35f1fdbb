package com.privitra.recording;

/**
 * One parsed record of a recording: its type, its payload and its time.
 */
public class RecordingObj {
	/** Time in ms */
	public long time;
	public short type;
	public byte[] data;

	public RecordingObj(short type, byte[] data) {
		this.type = type;
		this.data = data;
	}
}
