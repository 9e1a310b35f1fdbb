/*
 * Declares the operations for serving files to a client: listing a path, opening, requesting byte
 * ranges of and closing numbered files, announcing a file ready to download and showing messages.
 * It also defines eleven integer codes, 0 to 10, named after these steps.
 */
package com.privitra.gateway.plugin;

import java.io.IOException;

public interface FileReaderInterface {

	public static final int FILE_CREATE = 0;
	public static final int FILE_OPEN_CONFIRM = 1;
	public static final int FILE_READ_REQ = 2;
	public static final int FILE_READ_DATA = 3;
	public static final int FILE_CLOSE = 4;
	public static final int FILE_LIST = 5;
	public static final int FILE_REMOVE = 6;
	public static final int FILE_CANCEL_ALL = 7;
	public static final int FILE_DOWNLOAD = 8;
	public static final int FILE_READY = 9;
	public static final int FILE_OPTIONS = 10;

	public abstract void close();

	public abstract void showMessge(int messageId, String message) throws IOException;

	public abstract void readyToDownload(String pathString, String filename) throws IOException;

	public abstract void fileList(String pathString) throws IOException;

	public abstract void closeFile(int id) throws IOException;

	/**
	 * offset and len are longs, so ranges in files larger than 2 GB can be requested.
	 */
	public abstract void reqFile(int file, long offset, long len) throws IOException;

	public abstract void openFile(int id, String filePath, long size) throws IOException;

}
