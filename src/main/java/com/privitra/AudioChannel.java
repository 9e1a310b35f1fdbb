package com.privitra;

/**
 * A wave block of the rdpsnd channel: its block number, the server's time stamp and the time it
 * was received, which the wave confirm answers with.
 */
public class AudioChannel {
	public final int blockNo;
	public final int timeStamp;
	public final long receivedTime;

	public AudioChannel(int blockNo, int timeStamp, long receivedTime) {
		this.blockNo = blockNo;
		this.timeStamp = timeStamp;
		this.receivedTime = receivedTime;
	}
}
