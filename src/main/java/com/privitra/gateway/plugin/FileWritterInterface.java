/*
 * Declares a writer that creates a file under a directory and writes data into it at given
 * positions, exposing its id, offset and size, with cancel and close. The static helper turns a
 * path that carries the ".uploading" suffix back into its final path.
 */
package com.privitra.gateway.plugin;

import java.io.IOException;
import java.nio.file.Path;

public interface FileWritterInterface {
	/**
	 * Named for how an existing file is handled; createFile takes its flags as an int.
	 */
	public final static int EXISTING_FILE_RENAME = 0;
	public final static int EXISTING_FILE_REPLACE = 1;
	public static final String FILE_PART = ".uploading";

	public abstract String getName();

	public abstract boolean write(long filePos, long length, byte[] data, int offset) throws IOException;

	public abstract String createFile(Path dir, int flags) throws IOException;

	public abstract void close() throws IOException;

	public abstract String getAbsolutePath();

	public int getId();

	public long getOffset();

	public long getSize();

	public abstract String getEncodedName();

	public abstract void cancel() throws IOException;

	public abstract boolean setLastModified(long lastModified);

	/**
	 * Strips the upload suffix from a path, if present.
	 */
	public static String getOrginalPath(String path) {
		// Example: "a.txt.uploading" becomes "a.txt"; a path without the suffix comes back
		// unchanged, and a null path throws NullPointerException.
		if (path.endsWith(FILE_PART)) {
			path = path.substring(0, path.length() - FILE_PART.length());
		}
		return path;
	}

}
