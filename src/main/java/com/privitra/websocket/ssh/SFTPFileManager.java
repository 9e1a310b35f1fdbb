/*
 * Implements file transfer over an existing SFTPv3Client. Each Path is converted to a Unix-style
 * string with PathTool before calling stat, lstat, ls, mkdir, rm or rmdir. Most operations swallow
 * IOException and report failure as false, -1 or an error JSON. dirToJson builds the directory
 * listing JSON. Uploads go through SFTPFileWriter objects that share this manager's client, and
 * downloads stream through getFileStream. exit closes the client when it is still connected.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.AbstractFileTransfer;
import com.privitra.http.HttpTool;
import com.privitra.tools.file.PathTool;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3Extension;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;
import com.trilead.ssh2.StatVFS;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

public class SFTPFileManager extends AbstractFileTransfer {
	private SFTPv3Client sftpClient;

	public SFTPFileManager(Path userRoot, FileReaderInterface fileReader,
			boolean debug, SessionInformation sessionInfo, SFTPv3Client sftpClient) {
		super(userRoot, fileReader, debug, sessionInfo);
		this.sftpClient = sftpClient;
		// set maximum size: sshlib reads at most 32768 bytes a request
		READ_LENGTH = 32768;
	}

	/**
	 * Check if this file manager can be reused
	 * 
	 * @return whether the sftp client is connected
	 */
	public boolean isConnected() {
		// A manager with no client, or with a dropped connection, cannot be reused.
		if (sftpClient == null || !SFTPv3Extension.isConnected(sftpClient))
			return false;
		return true;
	}

	/**
	 * Delete a file / a folder
	 * 
	 * @param fullPath
	 *            - the absolute path of the file
	 * 
	 */
	@Override
	public boolean deleteFile(Path fullPath) {
		String unixPath = PathTool.toUnixPath(fullPath.toString());
		try {
			// A path whose stat fails counts as a non-directory, so it goes to rm, and that
			// failure returns false.
			if (isDirectory(unixPath)) {
				sftpClient.rmdir(unixPath);
			} else {
				sftpClient.rm(unixPath);
			}
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Get file size
	 * 
	 * @return the file size, or -1 if it cannot be read
	 */
	public synchronized long getFileSize(String file) {
		SFTPv3FileAttributes stat = null;
		try {
			// SFTP stat follows symbolic links, so this reports the size of the link's target.
			stat = sftpClient.stat(file);
			if (stat == null)
				return -1;
			return stat.size;
		} catch (IOException e) {
		}
		return -1;
	}

	/**
	 * Make a directory
	 */
	@Override
	public void mkdirs(Path fullPath) {
		try {
			// Errors are only printed, so callers cannot tell whether the directory was created.
			sftpClient.mkdir(PathTool.toUnixPath(fullPath.toString()), 0777);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if a file/folder exists
	 * 
	 * @param fullPath
	 *            - the absolute path of the file
	 * 
	 * @return - whether the file exists
	 * 
	 */
	@Override
	public boolean exists(Path fullPath) {
		SFTPv3FileAttributes stat = null;
		try {
			// Uses lstat, which does not follow links, so a symbolic link whose target is missing
			// still counts as existing.
			stat = sftpClient.lstat(PathTool.toUnixPath(fullPath.toString()));
			if (stat != null) {
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	@Override
	public long getFreeSpace(Path fullPath) {
		// Reports unlimited space for every path. Real totals appear only in the dirToJson
		// listing.
		return Long.MAX_VALUE;
	}

	@Override
	public String dirToJson(Path dir, String parent, String root) {
		String unixPathName = PathTool.toUnixPath(dir.toString());
		List<SFTPv3DirectoryEntry> files = null;
		try {
			files = (List<SFTPv3DirectoryEntry>) sftpClient.ls(unixPathName);
		} catch (IOException e) {
			// A failed listing returns this error object before any statVFS call or sorting.
			return "{\"error\": 3}";
		}

		long freeSize = 0;
		long totalSize = 0;

		try {
			StatVFS statVFS = SFTPv3Extension.statVFS(sftpClient, unixPathName);
			if (statVFS != null) {
				freeSize = statVFS.getFree();
				totalSize = statVFS.getSize();
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, "statVFS", e);
		}

		StringBuilder result = new StringBuilder();
		result.append(new StringBuilder().append(
				"{\"name\": \"" + root + "\",\"parent\":\"")
				.append(parent)
				.append("\",\"totalSpace\":").append(totalSize)
				.append(",\"freeSpace\":").append(freeSize)
				.append(",\"cols\":[{\"name\":\"Name\"}, ")
				.append("{\"name\":\"Type\"}, ").append("{\"name\":\"Size\"}, ")
				.append("{\"name\":\"Date Modified\"}],").append("\"rows\":[")
				.toString());

		// Sorts by String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha" because
		// uppercase letters come first.
		Collections.sort(files, entryComparator);

		boolean first = true;
		int size = files.size();
		for (int i = 0; i < size; i++) {
			String fileName;
			SFTPv3DirectoryEntry child = files.get(i);
			fileName = child.filename;
			if (".".equals(fileName) || "..".equals(fileName)) {
				continue;
			}

			// Tracking the first row separately keeps commas correct even when "." or ".." is
			// skipped at the start. Each row comes out as ["name","type",size,mtimeMillis], for
			// example ["a.txt","txt",120,5000] for an mtime of 5 seconds.
			if (first == false) {
				result.append(",");
			} else {
				first = false;
			}
			result.append(
					new StringBuilder().append("[\"")
							.append(HttpTool.encode(child.filename))
							.append("\",").toString());
			// Directories are typed "folder", and every other entry gets the base class's
			// getFileType for its name.
			String type = child.attributes.isDirectory() ? "folder"
					: getFileType(fileName);
			result.append(new StringBuilder().append("\"").append(type)
					.append("\",").toString());
			result.append(child.attributes.size + ",");
			// m_time represent as second, change it to milliseconds.
			result.append(child.attributes.mtime * 1000 + "]");
		}
		result.append("]}");
		return result.toString();
	}

	@Override
	public boolean isDirectory(Path fullPath) {
		return isDirectory(PathTool.toUnixPath(fullPath.toString()));
	}

	protected boolean isDirectory(String fullPath) {
		try {
			// stat follows links, so a link to a directory counts as a directory. An IOException
			// yields false.
			SFTPv3FileAttributes stat = sftpClient.stat(fullPath);
			return stat.isDirectory();
		} catch (IOException e1) {
		}
		return false;
	}

	private Comparator<SFTPv3DirectoryEntry> entryComparator = new Comparator<SFTPv3DirectoryEntry>() {

		@Override
		public int compare(SFTPv3DirectoryEntry entry0,
				SFTPv3DirectoryEntry entry1) {
			return entry0.filename.compareTo(entry1.filename);
		}
	};

	@Override
	public FileWritterInterface newFileWriter(String fileName, long fileSize,
			int fileId, String fileEncodedName) {
		// The writer uses this same client for every operation it performs.
		return new SFTPFileWriter(fileName, fileSize, fileId, fileEncodedName,
				sftpClient);
	}

	public synchronized void getFileStream(OutputStream os, String fullPath) {
		SFTPv3FileHandle file = null;
		// Each read asks for 30 KB. The loop advances by the count actually returned until read
		// gives -1. For example, a 70 KB file arrives as 30720, 30720 and 10240 bytes, then -1.
		int BUFFER_SIZE = 30 * 1024;
		try {
			file = sftpClient.openFileRO(fullPath);

			long offset = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = sftpClient.read(file, offset, buffer, 0, BUFFER_SIZE)) != -1) {
				os.write(buffer, 0, len);
				offset += len;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				// The failure is also reported through the processor, but bytes already written to
				// the stream stay there.
				processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e.getMessage(), e1);
			}
		} finally {
			// The remote handle is closed whether or not the copy succeeded.
			if (file != null) {
				try {
					sftpClient.closeFile(file);
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void exit() {
		super.exit();
		if (sftpClient != null && SFTPv3Extension.isConnected(sftpClient)) {
			sftpClient.close();
		}
	}

	public char getSeperatorChar() {
		return '/';
	}
}
