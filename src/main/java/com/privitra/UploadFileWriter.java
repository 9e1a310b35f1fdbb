/*
 * Writes one upload to disk. createFile picks the target under a given folder, either replacing an
 * existing file or numbering the new name, and opens a sibling file with a .uploading suffix.
 * write stores each chunk at its position, and close renames the temporary file to its final name,
 * while cancel closes it without that rename. createFile must run before write, because write uses
 * the channel it opens.
 */
package com.privitra;

import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.tools.file.PathTool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadFileWriter implements FileWritterInterface{
	private SeekableByteChannel channel;
	/**
	 * Counts the bytes written, added per chunk, starting from the size of a leftover temporary
	 * file; it is not the highest position written.
	 */
	private long offset = 0; 
	private long fileSize = 0;
	private Integer id = -1;
	private String name;
	private String encodedName;
	private Path sourceFile;
	
	private static final Logger log = Logger.getLogger(UploadFileWriter.class.getName());   
	
	UploadFileWriter(String name, long fileSize, int id, String encodedName) {
		// A leading slash is dropped from the stored name.
		if(name.startsWith("/")) {
			name = name.substring(1);
		}
		
		this.name = name;
		this.fileSize = fileSize;
		this.id = id;
		this.encodedName = encodedName;
	}
	
	@Override
	public void close() {
		try{
			if(channel!=null){
				channel.close();
				channel=null;
				//move from xxx.uploading to xxx
				if(sourceFile!=null) {
					log.info(new StringBuilder("src file ")
					.append(sourceFile.toString())
					.append(" exists:")
					.append(Files.exists(sourceFile))
					.append(" size:")
					.append(Files.size(sourceFile))
					.toString());
					
					String name = sourceFile.getFileName().toString();
					if(name.endsWith(".uploading")) {
						Path dest = sourceFile.resolveSibling(name.substring(0, name.length()-10));
						Files.move(sourceFile, dest);
						log.info(new StringBuilder("to file ")
						.append(dest.toString())
						.append(" exists:")
						.append(Files.exists(dest))
						.append(" size:")
						.append(Files.size(dest))
						.toString());
					}
				}				
			}
		}catch(IOException ex){
			log.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
		
	}
	
	@Override
	public void cancel() {
		if(channel!=null) {
			try {
				channel.close();
			} catch (IOException e) {}
			channel=null;
		}
	}
	
	@Override
	public boolean write(long filePos, long length, byte[] buf, int offset) {
		if(filePos<0 || length<0 || offset<0 || offset>buf.length
				|| length>buf.length-offset || filePos>fileSize-length) {
			log.warning(new StringBuilder("Invalid write request for file:").append(name)
					.append(" position:").append(filePos)
					.append(" length:").append(length)
					.toString());
			cancel();
			return true;
		}
		final long end = filePos + length;
		try{
			channel.position(filePos);
	        // Loops because a channel write can store fewer bytes than asked.
	        while(length>0) {
	        	// The cast is exact because length was checked against buf.length.
	        	ByteBuffer bb = ByteBuffer.wrap(buf,offset,(int)length);
	        	final int numWritten = channel.write(bb);
	        	offset+=numWritten;
	        	length -= numWritten;
	        	this.offset += numWritten;
	        }
		}catch(IOException ex){
			// The partial file keeps its .uploading name.
			log.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
			cancel();
			return true;
		}
		
		// Completion is judged by end position, so a chunk ending at fileSize finishes the upload
		// whatever order the chunks arrived in.
		if(end >= fileSize) { //complete
			return true;
		} else {
			return false;
		}
	}
	

	
	
	@Override
	public String createFile(Path currentDir, int existingFileAction) throws IOException{
		
		Path destination = currentDir.resolve(PathTool.toRelative(name)); //normalize
		Path parentDir = destination.getParent();

		if(parentDir!=null && !Files.exists(parentDir)) {
			Files.createDirectories(parentDir);
		}
	
		if(Files.exists(destination)) {
			boolean named = false;
			if(existingFileAction==1) {
				try{
					Files.delete(destination);
					named = true;
				} catch(Throwable e) {
					named = false;
				}
			} 
			if((!named || existingFileAction==0) ) {
				//rename
				String fileName = destination.getFileName().toString();
				String suffix = "";
				int suffixPos = fileName.lastIndexOf('.');
				if(suffixPos>0) {
					suffix = fileName.substring(suffixPos);
					fileName = fileName.substring(0, suffixPos);
				}
				Path freeName = null;
				for(int i=0;i<9999;i++) {
					Path candidate = destination.resolveSibling(fileName + "." + i + suffix);
					if(!Files.exists(candidate)) {
						freeName = candidate;
						break;
					}
				}
				destination = freeName;
			}
		}		
			
		Path tmp = destination.resolveSibling(destination.getFileName().toString() + ".uploading");
		// An existing temporary file is reused and its size becomes the offset. The channel is
		// opened with WRITE only, without truncation, so earlier bytes are kept.
		if(!Files.exists(tmp)) {
			tmp = Files.createFile(tmp);
		} else {
			offset = Files.size(tmp);
		}
		
		sourceFile = tmp;
		channel = Files.newByteChannel(tmp, StandardOpenOption.WRITE);
		log.info(new StringBuilder("File created:")
		.append(tmp.getFileName())
		.append(" exists:")
		.append(Files.exists(tmp))
		.toString());

		return tmp.toString();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public long getSize() {
		return fileSize;
	}

	@Override
	public String getEncodedName() {
		return encodedName;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbsolutePath() {
		// Returns null until createFile has run, and afterwards names the temporary file even once
		// it has been renamed.
		return sourceFile == null ? null : sourceFile.toString();
	}

	@Override
	public boolean setLastModified(long lastModified) {
		try {
			// Applies to the temporary file; any I/O or runtime error, including a null
			// sourceFile, returns false.
			Files.setLastModifiedTime(sourceFile, java.nio.file.attribute.FileTime.fromMillis(lastModified));
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
