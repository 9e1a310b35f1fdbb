package com.privitra.websocket.ssh;

import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.tools.file.PathTool;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uploads one file over SFTP in the order createFile, then write calls, then close or cancel.
 * createFile rejects names containing "..", resolves the target under the given directory and
 * chooses a backup name when the target exists and mode is 0. It then opens target plus FILE_PART
 * as a temp file, resuming at that temp file's size if it already exists. close replaces the
 * target with the temp file and applies any stored modification time. cancel closes the handle and
 * leaves the temp file in place.
 */
public class SFTPFileWriter implements FileWritterInterface {
	private SFTPv3FileHandle file;
	/**
	 * Counts the bytes written so far, starting from the temp file's size when resuming. Callers
	 * read it through getOffset.
	 */
	private long offset = 0;
	private long size = 0;
	private Integer id = -1;
	private String name;
	private String encodedName;
	private String fullPath;
	private static final Logger logger = Logger.getLogger(SFTPFileWriter.class
			.getName());

	private SFTPv3Client sftpClient;
	private long lastModified;

	SFTPFileWriter(String fileName, long fileSize, int fileId,
			String fileEncodedName, SFTPv3Client sftpClient) {
		name = fileName;
		this.size = fileSize;
		this.id = fileId;
		this.encodedName = fileEncodedName;
		this.sftpClient = sftpClient;
	}

	protected long getFileSize(String file) {
		SFTPv3FileAttributes stat = null;
		try {
			stat = sftpClient.stat(file);
			if (stat == null)
				return -1;
			return stat.size;
		} catch (IOException e) {
		}
		return -1;
	}

	public final String getBackupName(String origname) {
		String suffix = "";
		String prefix = origname;
		int idx;

		// The suffix is split off at the last dot: "/d/report.txt" yields candidates
		// "/d/report.0.txt", "/d/report.1.txt" and so on. The first name whose stat fails is used,
		// and null is returned if all 9999 are taken.
		idx = origname.lastIndexOf('.');
		if (idx > 0) {
			suffix = origname.substring(idx);
			prefix = origname.substring(0, idx);
		}

		for (int i = 0; i < 9999; i++) {
			String candidate = prefix + "." + i + suffix;

			if (getFileSize(candidate) == -1)
				return candidate;
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		if (file != null) {
			sftpClient.closeFile(file);
			file = null;
			// SFTP v3 rename does not overwrite, so an existing target is removed before the temp
			// file is moved onto it.
			if (getFileSize(fullPath + FILE_PART) != -1) {
				try {
					if (getFileSize(fullPath) != -1) {
						sftpClient.rm(fullPath);
					}
					sftpClient.mv(fullPath + FILE_PART, fullPath);
				} catch (IOException e) {
					throw new IOException("Failed to rename " + fullPath
							+ FILE_PART);
				}
			}
			if (this.lastModified > 0) {
				SFTPv3FileAttributes newAttrs = new SFTPv3FileAttributes();
				// lastModified is in milliseconds, while SFTP times are seconds, so both values
				// are divided by 1000. Access time is set to now.
				newAttrs.atime = System.currentTimeMillis() / 1000;
				newAttrs.mtime = this.lastModified / 1000;
				sftpClient.setstat(fullPath, newAttrs);
			}
		}
	}

	@Override
	public void cancel() {
		// Close errors are ignored. The temp file stays so a later createFile can resume from its
		// size.
		if (file != null) {
			try {
				sftpClient.closeFile(file);
			} catch (IOException e) {
			}
			file = null;
		}
	}

	@Override
	public boolean write(long start, long length, byte[] data, int offset)
			throws IOException {
		try {
			// On failure the writer is cancelled, so the partial temp file stays (to be resumed)
			// and the target is left as it was. It then returns true so the caller ends the file.
			sftpClient.write(file, start, data, offset, (int) length);
			// Adds the chunk length, not start + length, so offset equals the total bytes written
			// in this writer plus any resumed size.
			this.offset += length;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			this.cancel();
			return true;
		}
		// Finishes once the chunk reaches the declared size. For example, with size 100, start 64
		// and length 36 gives 100 >= 100, so it returns true.
		if ((start + length) >= size)
			return true;
		return false;
	}

	@Override
	public String createFile(Path fullPath, int mode) throws IOException {
		// Splits the name on both slash and backslash, so "a/../b" and "a\..\b" are both rejected.
		if (hasParentSegment(name)) {
			throw new IOException("Invalid file name: " + name);
		}
		String filePath = getFilePath(fullPath.toString(), name);
		// Only mode 0 diverts to a backup name. Other modes let close replace the existing target.
		if ((getFileSize(filePath) != -1) && mode == 0) {
			filePath = getBackupName(filePath);
		}
		this.fullPath = filePath;
		filePath += FILE_PART;
		long offset;
		// No temp file means a new upload; an existing one is reopened read-write, and its size
		// becomes the resume offset.
		if ((offset = getFileSize(filePath)) == -1) {
			file = sftpClient.createFile(filePath);
		} else {
			this.offset = offset;
			file = sftpClient.openFileRW(filePath);
		}
		// Returns the temp path, while getAbsolutePath returns the final target path.
		return filePath;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public long getOffset() {
		return this.offset;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getEncodedName() {
		return this.encodedName;
	}

	@Override
	public String getName() {
		return name;
	}

	private static boolean hasParentSegment(String name) {
		if (name == null) {
			return false;
		}
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	private static String getFilePath(String parent, String name) {
		String result = null;
		if (!parent.endsWith("/")) {
			parent += "/";
		}

		// A leading slash in the name is dropped, so parent "/home/u" with name "/x.txt" becomes
		// "/home/u/x.txt".
		if (name.startsWith("/")) {
			result = PathTool.toUnixPath(parent + name.substring(1));
		} else {
			result = PathTool.toUnixPath(parent + name);
		}
		return result;
	}

	@Override
	public String getAbsolutePath() {
		return fullPath;
	}

	@Override
	public boolean setLastModified(long time) {
		// Only stored here and applied in close. Values of 0 or less are never applied.
		this.lastModified = time;
		return true;
	}
}
