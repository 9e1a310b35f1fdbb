/*
 * Runs one session's file exchange under a root folder. add passes each binary message to process,
 * which reads a command from it and creates uploads, writes chunks, lists or deletes paths, or
 * cancels everything. Uploads wait in a handle-keyed table together with the folder they were
 * checked in. processing and current track the single upload whose file is being written, and each
 * stored chunk is answered by a request for the next one until the writer reports completion;
 * closeAndNext then frees it and starts another. Every path the client names is resolved under
 * root and checked by verifyFilePath, and a failed check ends the session through exit.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.http.HttpTool;
import com.privitra.tools.DataUtil;
import com.privitra.tools.file.PathTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFileTransfer {
	protected static final Logger logger = Logger.getLogger(AbstractFileTransfer.class.getName());
	/**
	 * Chunk size requested from the client. It is static, so it is shared by all instances, and it
	 * is loaded from Config by any constructor that finds it below 4096.
	 */
	protected static int READ_LENGTH = 0;
	
	/**
	 * Next upload handle. It starts at 5 and is post-incremented for each writer, so handles are
	 * unique within one instance.
	 */
	private Integer fileHandle = 5;
	private static final String UTF_16LE = "UTF-16LE";
	protected Path root;
		
	private Hashtable<Integer, FileWritterInterface> files = new Hashtable<>();  
	/** The folder each waiting upload was verified in, by handle. */
	private Hashtable<Integer, Path> folders = new Hashtable<>();
	/**
	 * True while an upload is being written; createFile calls processNext only when this is false.
	 */
	private boolean processing;
	/** The upload being written, while processing. */
	private FileWritterInterface current;
	protected FileReaderInterface processor;
	protected boolean delete;
	
	private String currentDir;
	private Path currentDirFullPath;
	private static final int TEMP_DIR_ATTEMPTS = 10000;
	private static final String EXISTING_FIEL="existingFile";
	private static final String VALUE_REPLACE="replace";
	/**
	 * 0 gives a clashing upload a numbered name and 1 replaces the existing file; the value is
	 * passed to each writer's createFile.
	 */
	private int existingFileAction = 0;
	
	/**
	 * Static, so one listener receives path-check failures from every instance.
	 */
	public static ErrorListener listener;
	protected SessionInformation sessionInfo;
		
	public AbstractFileTransfer(Path _root, FileReaderInterface reader, boolean deleteOnClose, SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
		String behavior = (String) sessionInfo.getProperties().get(EXISTING_FIEL); 
		// Only the exact value replace switches to overwriting; any other value keeps the numbered
		// renaming.
		if(VALUE_REPLACE.equals(behavior)) {
			existingFileAction=1;
		}

		// Root is normalized because verifyFilePath compares normalized paths against it.
		root = _root.normalize();
		currentDirFullPath = root;
		processor = reader;
		delete = deleteOnClose;
		if(READ_LENGTH<4096){
			READ_LENGTH = Config.getInstance().getFileBlockSize();
		}
	}
	
	/**
	 * Path.startsWith compares whole name elements. With root /data, the path /data2/x fails,
	 * while /data/a/../b normalizes to /data/b and passes. The listener is told before the throw,
	 * and process turns the exception into a session shutdown.
	 */
	private void verifyFilePath(Path path) throws SecurityException {
		if(!path.normalize().startsWith(root)) {
			String msg = new StringBuilder("Attack detected, Invliad operation on restricted file:").append(path.toString()).toString();
			if(sessionInfo!=null) {
				msg+=" from session:"+sessionInfo.getSessionId() + "\n" + sessionInfo.getProperties().toString();
			}
			SecurityException secExp = new SecurityException(msg);
			if(listener!=null) {
				listener.onError(secExp);
			}
			throw secExp;
		}
	}
	
	public void setFileReader(FileReaderInterface reader) {
		processor=reader;
	}
	
	/**
	 * Returns null when the base folder does not exist or no name is free. Names are the current
	 * milliseconds, a dash, and a counter from 0 to 9999, and a failed createDirectories just
	 * moves on to the next counter.
	 */
	public static Path createTempDir(Path baseDir) {
		if(baseDir==null) {
			baseDir = Paths.get(System.getProperty("java.io.tmpdir"));
		}
		
		if(!Files.exists(baseDir)) {
			logger.severe(new StringBuilder("Invalid directory name:").append(baseDir).toString());
			return null;
		}
		
	    final String baseName = System.currentTimeMillis() + "-";
	    
	    for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
	    	Path tempDir = baseDir.resolve(baseName + counter);
	    	if(!Files.exists(tempDir)){
	    		try {
	    			Files.createDirectories(tempDir);
	    			return tempDir;
	    		}catch(IOException e){}	    		
	    	}
	    }
	    
	    return null;
	}
	
	
	/**
	 * Reads file records from index to the end of data. Each record has a 4-byte low size word, a
	 * 4-byte high size word, 12 bytes skipped (the first 4 are read and discarded), and a UTF-16LE
	 * name ended by a NUL character or by the end of the data.
	 */
	private final void createFiles(byte[] data, int index) {
		int size = data.length;  
		long totalSize = 0, fileSize = 0;
		StringBuilder nameBuilder = new StringBuilder();
		while(index<size) {
			totalSize = DataUtil.getLittleEndian32(data, index);
			index += 4;
			fileSize = DataUtil.getLittleEndian32(data, index);
			// The words are combined only when the high word is nonzero: high 1 and low 16 give
			// 4294967312 bytes.
			totalSize = fileSize>0?(fileSize<<32 | totalSize):totalSize;
			index += 4;
			DataUtil.getLittleEndian32(data, index);
			index += 12;
			char ch;
			do{
				ch = (char)DataUtil.getLittleEndian16(data, index);
				index += 2;
				if(ch==0) break; 
				nameBuilder.append(ch);
			}while(index<size);
			String name = nameBuilder.toString();
			
			createFile(name, totalSize);
			// The builder is reset so the next record's name starts empty.
			nameBuilder.setLength(0);
		}
		
	}
	
	private final void process(byte[] data) {
		// Byte 0 is not read, and the top bit of byte 1 is masked off, so 0x83 and 0x03 both mean
		// a chunk write; the payload starts at byte 2.
		int cmd = data[1] & 0x7F;  
		int offset = 2;
		int size = data.length;
		
		try {
			switch(cmd) {
			case 0:
				// With uploads disabled, create requests return silently, while chunks for handles
				// already in files are still written.
				if(!canUpload) return;
				createFiles(data, offset);
				break;
			case 3:
				writeFile(data, offset);
				break;
			case 5:
				try {
					String encoded = new String(data, offset, size-offset, UTF_16LE);
					listFiles(HttpTool.decode(encoded));
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				break;
			case 6:
				try {
					String encoded = new String(data, offset, size-offset, UTF_16LE);
					removeFile(HttpTool.decode(encoded));
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				break;
			case 7:
				cancelAll();
				break;
			default:
				break;			
			}
			
		} catch(IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} catch(ClientException e) {
			try {
				int errorCode = e.getErrorCode();
				// An error code of 0 is reported to the client as ERROR_GENERAL.
				if(errorCode==0) errorCode = Information.ERROR_GENERAL;
				processor.showMessge(errorCode, e.getMessage());
			} catch (IOException e1) {}
		} catch(SecurityException sex) {
			// A path outside root ends the whole session: the reader is closed first, then exit
			// cancels the uploads and releases root.
			processor.close();
			exit();
		}
	}
	
	/**
	 * Each writer is cancelled and then closed. For UploadFileWriter, cancel leaves no channel, so
	 * the close skips the rename and the file keeps its .uploading name. Errors are logged per
	 * writer, so one failure does not stop the rest. Clearing both maps and processing afterwards
	 * lets the next create start from an idle state.
	 */
	private void cancelAll() {
		for(FileWritterInterface writer:files.values()) {
			try{
				writer.cancel();
				writer.close();
				
				try {
					processor.closeFile(writer.getId());
				}catch(IOException e) {} 
				
			}catch(Throwable t) {
				logger.log(Level.WARNING, t.getMessage(), t);
			}
		}
		files.clear();
		folders.clear();
		processing = false;
	}

	private final void removeFile(String name) throws ClientException
	{
		if(name==null || name.length()<=0) return;
		// The name is resolved against root, not the current folder. A missing target only logs a
		// warning, while a failed delete reaches the client as a ClientException through process.
		Path file = root.resolve(PathTool.toRelative(name));
		verifyFilePath(file);
		
		if(exists(file)) {
			final boolean removed = deleteFile(file);
			if(!removed) {
				throw new ClientException("Failed to delete file:" + name);
			} else {
				logger.info("deleted file:" + name);
			}
		} else {
			logger.warning("File not existed:" + name);
		}
	}
	
	/**
	 * Synchronized with the downloads (SFTPFileManager), as the SFTP client serves one request at
	 * a time and a listing still stats the folder after its reply is sent.
	 */
	public synchronized void add(byte[] data) {
		// Every handler, including the callbacks to processor, runs under this instance's lock.
		process(data);
	}

	/**
	 * Rejects a writer that is already registered. The client gets the block message, the handle
	 * is still confirmed open, and closeAndNext then closes it and removes it from files.
	 */
	private void blockFile(FileWritterInterface writer, String reason) {		
		try {
			processor.showMessge(Information.ERROR_FILE_TYPE_BLOCKED, new StringBuilder(" ").append(writer.getName()).append(" ").append(reason).toString());
		} catch (IOException e2) {
			logger.log(Level.SEVERE, e2.getMessage(), e2);
		}
		try{
			confirmOpen(writer);
		}catch(IOException e1) {}
		closeAndNext(writer);
	}
	
	/**
	 * A name ending in / only creates that folder. Otherwise the writer is registered under a new
	 * handle before the checks, so a rejected upload is closed like a finished one. The checks run
	 * in order: the filter on the encoded name, the maximum size (0 or less means no limit), then
	 * root's free space. With a maximum of 1000, a 1500-byte upload is blocked with the reason
	 * >1000.
	 */
	private void createFile(final String encodedName, long fileSize) {
		String name = HttpTool.decode(encodedName);
		// The name resolves against the folder that was last listed successfully.
		Path pathTmp = currentDirFullPath.resolve(PathTool.toRelative(name));
		verifyFilePath(pathTmp);
		if(name.endsWith("/")) {
			mkdirs(pathTmp);
			return;
		}

		final FileWritterInterface writer = newFileWriter(name, fileSize, fileHandle, encodedName);
		files.put(fileHandle++, writer);

		if(Config.getInstance().getFileFilter().has(encodedName)) {
			blockFile(writer, "=" + encodedName);
			return;
		}
		final long maxSize = Config.getInstance().getFileMaxSize();
		if((maxSize>0) && (fileSize>maxSize)) {
			blockFile(writer, ">" + maxSize);
			return;
		}
		
		// Free space is measured on root's store, whatever the current folder is.
		final long freeSpace = getFreeSpace(root);
		if(fileSize>freeSpace) {
			try {
				processor.showMessge(Information.ERROR_NO_SPACE, new StringBuilder(" ").append(name).toString());
			} catch (IOException e2) {
				logger.log(Level.SEVERE, e2.getMessage(), e2);
			}
			try{
				confirmOpen(writer);
			}catch(IOException e1) {}
			closeAndNext(writer);
			return;
		}
		
		// While another upload is running, this file just waits in the map, with its folder.
		folders.put(writer.getId(), currentDirFullPath);
		// When another upload is running, this one is picked up later by closeAndNext.
		if(!processing) {
			processNext();
		}
		logger.info(new StringBuilder("creat file, name:").append(encodedName).append(" size:").append(fileSize).toString());
	}
	

	/**
	 * Hashtable iteration order is unspecified, so queued uploads may start in any order.
	 */
	private FileWritterInterface getNext() {
		if(files.size()>0) {
			return files.values().iterator().next();
		} else {
			return null;
		}
	}
	
	/**
	 * Marks the transfer busy and takes some queued writer as current. It then confirms the handle
	 * open, creates the file in the folder recorded by createFile, and requests the first chunk.
	 * With nothing queued, it clears processing. An IOException is reported, and closeAndNext
	 * moves on, starting the next upload because this writer is current.
	 */
	private void processNext() {
		processing = true;
		final FileWritterInterface file = current = getNext();
		if(file==null) { 
			processing = false;
			return; 
		}

		try {
			confirmOpen(file);

			// folders.remove both supplies the folder and drops the entry.
			final String tmpFile = file.createFile(folders.remove(file.getId()), existingFileAction);
			reqData(file);
			
			logger.info(new StringBuilder("create file:").append(tmpFile).append(" id:").append(file.getId()).toString());
		}catch(IOException ex) {
			logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			try {
				processor.showMessge(Information.ERROR_GENERAL, ex.getLocalizedMessage());
			} catch (IOException e) {}
			closeAndNext(file);
		}
	}
	
	/**
	 * / means root, . re-lists the remembered folder, and any other value resolves under root
	 * rather than the current folder. The listing is sent even for a missing path, but currentDir
	 * changes only when the path is an existing folder, so later uploads land there.
	 */
	private void listFiles(final String dir) {
		Path path = null;
		if("/".equals(dir)) { //navigate to root
			path = root;
		} else if(".".equals(dir)) { //refresh
			// currentDir holds the raw string the client sent, so it is resolved under root again.
			path = currentDir == null? root : root.resolve(PathTool.toRelative(currentDir));
		} else {
			path = root.resolve(PathTool.toRelative(dir));
		}
		
		verifyFilePath(path);
		
		try {

			String json = dirToJson(path, dir, displayName);
			processor.fileList(json);
			if(exists(path) && isDirectory(path)){
				currentDir = dir;
				currentDirFullPath = path;
			}
			logger.info(new StringBuilder("list dir, dir:").append(dir).toString());
		} catch(IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * The payload is a 4-byte handle, an 8-byte file position, an 8-byte length, then the data.
	 * From offset 2, the position is at 6, the length at 14, and the data at 22. An unknown
	 * handle, for example after cancelAll, is ignored.
	 */
	private void writeFile(byte[] data, int offset) throws IOException {
		int fileId = (int)DataUtil.getLittleEndian32(data, offset);
		offset+=4;
		long filePos = DataUtil.getLittleEndian64(data, offset);
		offset+=8;
		long length = DataUtil.getLittleEndian64(data, offset);
		offset+=8;
		
		FileWritterInterface fw = files.get(fileId);
		if(fw==null) return;
		final boolean completed = fw.write(filePos, length, data, offset);
		
		if(logger.isLoggable(Level.FINER)) {
			logger.finer(new StringBuilder("Write file:").append(fw.getName())
			.append(" size:").append(length)
			.append(" offset:").append(filePos)
			.toString());
		}
		// An incomplete upload asks for its next chunk, and a completed one is closed and the next
		// upload starts.
		if(!completed) {
			reqData(fw);
		} else {
			closeAndNext(fw);
		}
	}
	
	private boolean exited = false;
	private String displayName = "Files";
	private boolean canUpload = true;

	/**
	 * Runs once. It cancels the uploads and, when delete is set, tries up to three times to delete
	 * root, running garbage collection and finalization and waiting 3 seconds between tries. It
	 * then drops the reader and closes root's file system; any failure of that close, such as the
	 * default file system's UnsupportedOperationException, is only logged.
	 */
	public void exit(){
		if(exited) return;
		exited = true;
		
		cancelAll();
		System.gc();
		System.runFinalization();
		
		if(delete) {
			for(int i=0; i<3; i++){
				final boolean deleted = deleteFile(root);
				if(deleted) break;

				System.gc();
				System.runFinalization();
				try{
					Thread.sleep(3000);
				} catch(InterruptedException e) {}
				if(i==2) {
					logger.warning(new StringBuilder("Failed to delete root diretory:")
							.append(root).append(" (").append(i).append("/")
							.append(8).append(")")
							.toString()
					);
				}
			}
		}
		
		processor = null;
		try{
			root.getFileSystem().close();
		}catch(Throwable t){ 
			logger.info(t.getMessage());
		}
	}
	
	
	/**
	 * close runs before the client is told, so the file is already finalized when the handle is
	 * released. The next upload starts only when this one was the one being written.
	 */
	void closeAndNext(FileWritterInterface writter) {		
		try {
			writter.close();
		}catch(IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		try {
			processor.closeFile(writter.getId());
		}catch(IOException e) {}
		
		files.remove(writter.getId());
		// The !processing case covers a writer rejected while nothing was being written, and it
		// then starts whatever is queued.
		if(!processing || writter == current) {
			processNext();
		}
	}
	
	void reqData(FileWritterInterface writer) {
		// Asks for at most READ_LENGTH bytes from the writer's offset: size 10000, offset 8192 and
		// READ_LENGTH 4096 give 1808. When nothing remains, or the request fails, the writer is
		// closed and the next upload starts.
		final long reqLength =  Math.min(writer.getSize() - writer.getOffset(), READ_LENGTH);
		if(reqLength>0){
			try {
				processor.reqFile(writer.getId(), writer.getOffset(), reqLength);
				return;
			} catch (IOException ex) {
				logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			}
		}
		closeAndNext(writer);
	}

	void confirmOpen(FileWritterInterface writer) throws IOException{
		processor.openFile(writer.getId(), writer.getEncodedName(), writer.getOffset());
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public void setUpload(boolean flag) {canUpload = flag;}

	/**
	 * Returns the text after the last dot, or the whole name when there is none: a.tar.gz gives
	 * gz, README gives README, and a name ending in a dot gives an empty string.
	 */
	public String getFileType(String fullName) {
		String type = fullName;
		final int pos = fullName.lastIndexOf('.');
		if(pos!=-1) {
			type = fullName.substring(pos + 1);
		}
		return type;
	}
	
	/**
	 * Storage operations supplied by the subclass. dirToJson is called with the folder path, the
	 * folder string the client requested, and the display name, in that order.
	 */
	public abstract String dirToJson(Path dir, String parentName, String rootName);
	public abstract boolean isDirectory(Path path);
	public abstract boolean exists(Path path);	
	public abstract boolean deleteFile(Path currentDirectory);
	public abstract void mkdirs(Path createDirPath);	
	public abstract long getFreeSpace(Path root);
	public abstract FileWritterInterface newFileWriter(String name, long fileSize, int id, String encodedName);
}
