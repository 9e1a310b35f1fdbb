package com.trilead.ssh2;

/**
 * The free and total bytes of a remote file system (statvfs@openssh.com).
 */
public class StatVFS {
	private final long free;
	private final long size;

	StatVFS(long free, long size) {
		this.free = free;
		this.size = size;
	}

	public long getFree() {
		return free;
	}

	public long getSize() {
		return size;
	}
}
