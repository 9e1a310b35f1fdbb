package com.privitra.http.handler;

/**
 * A file a session offers for download: its id, its size and whether downloading it is refused.
 */
public class StreamType {
	private final String id;
	private final long length;
	private boolean restricted;

	public StreamType(String id, long length) {
		this.id = id;
		this.length = length;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public String getFileName() {
		return id;
	}

	public long getLength() {
		return length;
	}

	/** The size of the whole; a single file is all of it. */
	public long getTotalLength() {
		return length;
	}

	/** The names inside an archive; null for a single file. */
	public String[] getInnerFileNames() {
		return null;
	}
}
