package com.privitra;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file or folder the server opened on the drive: the create request, the handle, the channel
 * opened on first read or write, a listing in progress, and whether it goes on close.
 */
public final class OpenFile {
	private static final Logger logger = Logger.getLogger(OpenFile.class.getName());
	public final int deviceId, desiredAccess, fileAttributes, sharedAccess, disposition, options;
	public Path path;
	public int handle;
	/** Set by FileDispositionInformation: the file is deleted on close. */
	public boolean deletePending;
	public SeekableByteChannel channel;
	public String pattern;
	public DirectoryStream<Path> stream;
	public Iterator<Path> iterator;

	public OpenFile(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int options, Path path) {
		this.deviceId = deviceId;
		this.desiredAccess = desiredAccess;
		this.fileAttributes = fileAttributes;
		this.sharedAccess = sharedAccess;
		this.disposition = disposition;
		this.options = options;
		this.path = path;
	}

	/** Opens the channel (for writing where the file may be written); false when it can't be. */
	public boolean openChannel() {
		if (channel != null) {
			return true;
		}
		try {
			channel = Files.isWritable(path) ? Files.newByteChannel(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
					: Files.newByteChannel(path, StandardOpenOption.READ);
			return true;
		} catch (IOException | RuntimeException e) {
			logger.log(Level.WARNING, path.toString(), e);
			return false;
		}
	}

	/** Closes the channel; the next read or write opens it again. */
	public void flush() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				logger.log(Level.FINE, path.toString(), e);
			}
			channel = null;
		}
	}

	/** Closes the channel and the listing, and deletes the file when asked (FILE_DELETE_ON_CLOSE too). */
	public void close() {
		flush();
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.log(Level.FINE, path.toString(), e);
			}
			stream = null;
			iterator = null;
		}
		if (deletePending || (options & 0x1000) != 0) {
			try {
				Files.deleteIfExists(path);
			} catch (IOException e) {
				logger.log(Level.WARNING, "Can't delete " + path, e);
			}
		}
	}
}
