/*
 * Implements the transfer's storage operations on the local file system through java.nio.file. It
 * covers deletes, folder creation, existence and free-space checks, creating an UploadFileWriter
 * per upload, and a JSON listing of one folder for the client. Most I/O errors are logged and
 * turned into false, 0, or an error object rather than thrown.
 */
package com.privitra;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.http.HttpTool;
import com.privitra.tools.file.PathTool;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

public final class LocalFileTransfer extends AbstractFileTransfer {
	
	public LocalFileTransfer(Path _root, FileReaderInterface reader, boolean deleteOnClose, SessionInformation sessionInfo){
		super(_root, reader, deleteOnClose, sessionInfo);
	}
	
	@Override
	public final boolean deleteFile(Path path){   		
		if(Files.isDirectory(path)) {
			try {
				PathTool.deleteDirectory(path);
			} catch (IOException e1) {
				return false;
			}   		
		} else {
			try {
				Files.delete(path);
			} catch (IOException e) {
				logger.log(Level.SEVERE, new StringBuilder("Failed to delete ").append(path.toString()).toString(), e);
				return false;
			} 
		}
		return true;
	}
	
	@Override
	public final void mkdirs(Path createDirPath) {
		try {
			Files.createDirectories(createDirPath);
		}catch(IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	@Override
	public final boolean exists(Path path) {
		return Files.exists(path);
	}
	
	@Override
	public final long getFreeSpace(Path root) {
		long space = 0;
		try {
			space = Files.getFileStore(root).getUsableSpace();
		} catch (IOException e2) {
			logger.log(Level.WARNING, e2.getMessage(), e2);
		}
		return space;
	}
	
	@Override
	public final String dirToJson(final Path rawPath, final String displayName, final String curName) {
		Path path = rawPath;
		
		if(!Files.exists(path)){
			return "{error: 1}";
		}
		if(!Files.isDirectory(path)) {
			return "{error: 2}";
		} 
		
		try(DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
			boolean first = true;
			
			long spaceTotal = 0;
			long freeSpace = 0;
			try {
				final FileStore store = Files.getFileStore(path);
				freeSpace = store.getUsableSpace();
				spaceTotal = store.getTotalSpace();
			} catch(IOException e2) {
				logger.log(Level.SEVERE, e2.getMessage(), e2);
			}
			
			final StringBuilder builder = new StringBuilder();
			builder.append(new StringBuilder("{\"name\": \"").append(curName).append("\",")
			.append("\"parent\":").append("\"").append(displayName).append("\",")
			.append("\"totalSpace\":").append(spaceTotal).append(",\"freeSpace\":").append(freeSpace).append(",")
			.append("\"cols\":[{\"name\":\"Name\"}, {\"name\":\"Type\"}, {\"name\":\"Size\"}, {\"name\":\"Date Modified\"}]")
			.append(",\"rows\":[")
			.toString());
			
			long modifyTime,length;
			String type,name;
			// Each child adds a row of name, type, size and modified milliseconds; for example, a
			// 120-byte report.pdf gives the name encoded by HttpTool, then pdf, then 120, then its
			// time. Rows follow the directory stream's order, and a comma goes before each row
			// except the first.
			for(Path child:children) {
				if(!first) builder.append(",");					
				else first = false;
				
				length = 0;
				modifyTime = 0;
				try {
					length = Files.size(child);
					modifyTime = Files.getLastModifiedTime(child).toMillis();
				}catch(IOException ex) {}
				
				name = child.getFileName().toString();
				builder.append(new StringBuilder("[\"").append(HttpTool.encode(name)).append("\",").toString());
				// Folders are typed folder, and other entries take the text after their last dot.
				type = "folder";
				if(!Files.isDirectory(child)) {
					type = getFileType(name);
				}				
				builder.append(new StringBuilder("\"").append(type).append("\",").toString());
				builder.append(length + ",");
				builder.append(modifyTime + "]");
			}
		builder.append("]}");
		return builder.toString();
		} catch(Throwable e1) {
			logger.log(Level.SEVERE, new StringBuilder("dirToJson:").append(path.toString()).toString(), e1);
			return "{error: 1}";
		}
	}
	@Override
	public final boolean isDirectory(Path path) {
		return Files.isDirectory(path);
	}
	@Override
	public final FileWritterInterface newFileWriter(String name, long fileSize, int id, String encodedName) {
		// The handle is passed through, so the writer's getId matches the key it is stored under
		// in files.
		return new UploadFileWriter(name, fileSize, id, encodedName);
	}
	
}
