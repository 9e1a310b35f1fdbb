/*
 * Serves file-system requests on a redirected drive by mapping integer handles to OpenFile records
 * whose paths lie under each device's root directory. createOrOpen resolves the client path under
 * that root, applies the disposition to open, create or replace a file or directory, and registers
 * a new handle in openFiles. The read, write, query, set-information and directory methods look
 * that handle up, and closeFile or closeAll release it. Results are NT status codes, either
 * returned as ints or carried in DataView responses made by buildResponse and finished with
 * markEnd. Creations, renames and pending deletions are reported to the context listener when one
 * is set.
 */
package net.renvatec.mcs;

import com.privitra.OpenFile;
import com.privitra.OperationContext;
import com.privitra.tools.file.PathTool;
import com.privitra.tools.file.WildcardFilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public final class FileOperation extends AbstractOperation {

	private final static Logger logger = Logger.getLogger(FileOperation.class.getName());
	/**
	 * Holds one entry per live handle, from a successful createOrOpen until closeFile or closeAll
	 * removes it; every handle lookup below reads this table.
	 */
	private Hashtable<Integer, OpenFile> openFiles = new Hashtable<Integer, OpenFile>();

	/**
	 * The handle slot of the result is filled only after the path checks and the disposition step
	 * succeed, so every failure returns handle 0 with an error status.
	 */
	@Override
	public final synchronized int[] createOrOpen(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int options, String path_part) {
		final int[] ret = new int[2];//ret[0]=RDPRespCode, ret[1]=handle
		ret[1] = 0;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--create " + path_part + " fileAttr:" + fileAttributes + " sharedAccess:" + sharedAccess + " disposition:" + disposition + " options:" + options + " desiredAccess:" + desiredAccess);
		}
		// This check runs before any device lookup, so such a path is refused even for an unknown
		// device id.
		if (path_part != null && (path_part.indexOf(':') != -1)) {
			// paths containing ':' are not supported
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("--create ignore " + path_part);
			}
			ret[0] = 0xC00000BB; // STATUS_NOT_SUPPORTED
			return ret;
		}
		final Path path;
		try {
			final Path rootDir = ((DeviceInfo) context.getDevice(deviceId)).getDevicePath();
			// A null or empty path_part opens the device root itself; otherwise the client path is
			// made relative and resolved under the root.
			final Path resolved = (path_part!=null && path_part.length() > 0) ? rootDir.resolve(PathTool.toRelative(path_part)) : rootDir;
			// A target whose normalized form climbs above the root is refused with access denied
			// before anything is created.
			if (!isInsideRoot(rootDir, resolved)) {
				logger.warning("Path outside device root:" + path_part);
				ret[0] = 0xC0000022; // STATUS_ACCESS_DENIED
				return ret;
			}
			path = resolved;
		} catch (Throwable t) {
			logger.log(Level.INFO, "create file:", t);
			ret[0] = 0xC00000BB; // STATUS_NOT_SUPPORTED
			return ret;
		}
		// The record is built before the disposition checks but enters openFiles only once they
		// pass, so a failed open leaves nothing to close.
		final OpenFile file = new OpenFile(deviceId, desiredAccess, fileAttributes, sharedAccess, disposition, options, path);

		final OperationContext instance = context;
		// An existing directory is opened as a directory even when the caller did not set the
		// directory flag.
		if (Files.isDirectory(path)) { //dir? do not create a file!
			if ((options & 0x40) != 0) { // FILE_NON_DIRECTORY_FILE
				// The status is set but the method goes on; because the directory flag is not
				// added, control skips the directory branch and returns this status at the
				// directory check further down.
				ret[0] = 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
			} else {
				options = options | 1; // FILE_DIRECTORY_FILE
			}
		}

		if ((options & 1) != 0) {	//create directory

			switch (file.disposition) {
				case 1: // FILE_OPEN
					if (!Files.exists(path)) { //not found
						ret[0] = 0xC000000F; // STATUS_NO_SUCH_FILE
						logger.warning("No such file:" + path.toString());
						return ret;
					}
					break;
				case 2: // FILE_CREATE
					if(Files.exists(path)) { //found, want to create ?!
						ret[0] = 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
						return ret;
					}
					try {
						// createDirectories also creates any missing parent directories.
						Files.createDirectories(path);
						if (instance.listener!=null)
							instance.listener.fileCreated(path);
					} catch(IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						ret[0] = 0xC0000022; // STATUS_ACCESS_DENIED
						return ret;
					}					
					break;
				case 3: // FILE_OPEN_IF
					if (!Files.exists(path)) {
						try {
							Files.createDirectories(path);
							if (instance.listener!=null)
								instance.listener.fileCreated(path);
						} catch (IOException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
							ret[0] = 0xC0000022; // STATUS_ACCESS_DENIED
							return ret;
						}
					}
					break;
				// For a directory, FILE_OVERWRITE_IF only creates a missing one; an existing
				// directory is opened unchanged.
				case 5: // FILE_OVERWRITE_IF
					if (!Files.exists(path)) { //not found - create
						try {
							Files.createDirectories(path);
							if (instance.listener!=null)
								instance.listener.fileCreated(path);
						} catch (IOException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
							ret[0] = 0xC0000022; // STATUS_ACCESS_DENIED
							return ret;
						}
					}
					break;
				case 4: // FILE_OVERWRITE
				// FILE_OVERWRITE and any unknown disposition are rejected for directories before a
				// handle is assigned.
				default:
					//others cause 0xC000000D - invalid parameter - go out.
					ret[0] = 0xC000000D;
					return ret;

			}

			file.handle = nextHandle();
			ret[0] = 0;
			ret[1] = file.handle;
			openFiles.put(file.handle, file);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("--created dir" + path_part + " file: " + file.handle);
			}
			return ret;
		}

		// Reached only without the directory flag, so an existing directory cannot be opened or
		// replaced as a plain file.
		if (Files.exists(path) && Files.isDirectory(path)) { //dir exist?
			ret[0] = 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
			return ret;
		}

		try {
			// A create or delete in any case may throw IOException, which becomes access denied; a
			// disposition outside 1 to 5 matches no case, and the file is then opened with no
			// create or delete.
			switch (file.disposition) {
				case 1: // FILE_OPEN
					if (!Files.exists(path)) { //not found
						ret[0] = 0xC000000F; // STATUS_NO_SUCH_FILE
						logger.warning("No such file:" + path.toString());
						return ret;
					}
					break;
				case 2: // FILE_CREATE
					if (Files.exists(path)) { //already exists
						ret[0] = 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
						logger.warning("File exists :" + path.toString());
						return ret;
					}
					Files.createFile(path);
					if (instance.listener != null) {
						instance.listener.fileCreated(path);
					}
					break;
				case 3: // FILE_OPEN_IF
					if (!Files.exists(path)) {
						Files.createFile(path);
						if (instance.listener != null) {
							instance.listener.fileCreated(path);
						}
					}
					break;
				case 4: // FILE_OVERWRITE
					if (!Files.exists(path)) { //not found
						logger.warning("Overrite non-exsited file:" + path.toString());
						ret[0] = 0xC000000F; // STATUS_NO_SUCH_FILE
						return ret;
					}
					// Overwriting deletes and recreates the file, so it is empty afterwards and
					// the listener sees a creation.
					Files.delete(path);
					Files.createFile(path);
					if (instance.listener != null) {
						instance.listener.fileCreated(path);
					}
					break;
				case 5: // FILE_OVERWRITE_IF
					if(Files.exists(path))
						Files.delete(path);
					Files.createFile(path);
					if (instance.listener!=null)
						instance.listener.fileCreated(path);
					break;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			ret[0] = 0xC0000022; // STATUS_ACCESS_DENIED
			return ret;
		}
		file.handle = nextHandle(); //must after test above
		openFiles.put(file.handle, file);

		ret[0] = 0;
		ret[1] = file.handle;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--created" + path_part + " file: " + file.handle);
		}
		return ret;
	}

	@Override
	public final synchronized int closeFile(int handle) {
        OpenFile file = openFiles.get(handle);
		if(file==null){
			return 0xC0000008; // STATUS_INVALID_HANDLE
		}
		file.close();
        // deleted by a disposition request or FILE_DELETE_ON_CLOSE
        final boolean del = file.deletePending || (file.options & 0x1000) != 0;
        // The listener hears of a deletion only when a disposition request or FILE_DELETE_ON_CLOSE
        // marked this handle; this method makes no delete call itself.
        if (del && context.listener!=null) {
            context.listener.fileDeleted(file.path);
        }
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--close " + file.path.toString() + " file: " + handle);
		}
		openFiles.remove(handle);
		// Only the newest handle winds the counter back: with handleCounter at 7, closing handle 6
		// sets it to 6, while closing handle 5 leaves it at 7.
		if (handle == handleCounter - 1) {
			handleCounter--;
		}
		return 0;
	}

	/**
	 * lenRef[0] carries the requested length in and, on success, the number of bytes actually
	 * placed in body from offset.
	 */
	@Override
	public final synchronized int readFile(int handle, int[] lenRef, long offset, byte[] body) {
		OpenFile file = openFiles.get(handle);
		if (file == null) {
			logger.warning("File Handle not found" + handle);
			return 0xC0000008; // STATUS_INVALID_HANDLE
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("--read " + " offset: " + offset + " len: " + lenRef[0] + " file: " + handle);
		}
		final Path path = file.path;
		final boolean exists = Files.exists(path);
		// A directory handle succeeds with no data and lenRef unchanged.
		if ((file.options & 1) != 0 || (exists && Files.isDirectory(path))) {
			return 0;
		}

		// The channel is opened on first use; a failure to open it is reported as access denied.
		if (!file.openChannel()) {
			return 0xC0000022; // STATUS_ACCESS_DENIED
		}
		final SeekableByteChannel channel = file.channel;

		try {
			int toRead = lenRef[0];
            channel.position(offset);
			ByteBuffer bb = ByteBuffer.wrap(body, 0, toRead);
			// Reading stops once the request is filled or the channel returns zero or end of
			// stream.
			while (toRead > 0) {
				int read = channel.read(bb);
				if (read <= 0) {
					break;
				}
				toRead -= read;
			}
			// Example: 4096 requested with 1000 bytes left after offset: the first read returns
			// 1000, the next -1, toRead ends at 3096, so lenRef[0] becomes 1000.
			lenRef[0] -= toRead;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return 0xC000000D; // STATUS_INVALID_PARAMETER
		}
		return 0;
	}

	@Override
	public final synchronized int writeFile(int handle, int len, long offset, byte[] data, int position) {
		final OpenFile file = openFiles.get(handle);
		if (file == null) {
			logger.warning("File Handle not found:" + handle);
			return 0xC0000008; // STATUS_INVALID_HANDLE
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("--write offset: " + offset + " length:" + len + " file: " + handle);
		}
        if (!file.openChannel()) {
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }
		final SeekableByteChannel channel = file.channel;
		try {
            // An offset of Long.MAX_VALUE makes the write start at the current end of the file.
            if (offset>=Long.MAX_VALUE) {
                offset = channel.size();
            }
            channel.position(offset);
			ByteBuffer bb = ByteBuffer.wrap(data, position, len);
            // A channel write may accept fewer bytes than remain, so writing repeats until the
            // buffer is drained.
            while (bb.hasRemaining()) {
                channel.write(bb);
            }
            return 0;
		} catch (IOException | NonWritableChannelException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return 0xC0000022; // STATUS_ACCESS_DENIED
		}
	}

	/**
	 * Attributes are read from the file system at call time; an unknown handle or information
	 * class gets a header-only response carrying the error status.
	 */
	public final synchronized DataView queryFileInformation(int handle, int infolevel, int messageId, int userId) {
		final OpenFile file = openFiles.get(handle);
		if (file == null) {
			DataView dv = buildResponse(20, 0, messageId, userId, 0xC0000008); // STATUS_INVALID_HANDLE
			dv.markEnd();
			return dv;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("--query file: " + handle);
		}
		final Path path = file.path;
		int attributes = 0;
		if (Files.isDirectory(path)) {
			attributes = 0x10; // FILE_ATTRIBUTE_DIRECTORY
		}
		try {
			if (Files.isHidden(path)) {
				attributes |= 0x02; // FILE_ATTRIBUTE_HIDDEN
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		if (Files.isReadable(path) && !Files.isWritable(path)) {
			attributes |= 0x01; // FILE_ATTRIBUTE_READONLY
		}
		// NORMAL is used only when no other bit is set; a hidden read-only file, for example,
		// reports 0x03.
		if (attributes == 0) {
			attributes = 0x80; // FILE_ATTRIBUTE_NORMAL
		}

		final DataView dv;
		switch (infolevel) {
			case 4: { // FileBasicInformation
				int num_time_struct = 4;
				// The first argument is 20 more than the second, which counts the bytes written
				// below: four 8-byte times plus a 4-byte attribute word make 36, so 56 in all.
				dv = buildResponse(num_time_struct * 8 + 24, num_time_struct * 8 + 4, messageId, userId, 0);
				long time = 0;
				try {
					// The last-modified time fills all four time fields; if it cannot be read,
					// zero is sent.
					time = toWindowsTime(Files.getLastModifiedTime(path).toMillis());
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				int lo = (int) time; int hi = (int) (time >> 32);
				//creation_time
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				//last_access_time
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				//last_write_time
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				//change_time
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				dv.setLittleEndian32(attributes);
				break;
			}
			case 5: { // FileStandardInformation
				// The 22 bytes are two 8-byte sizes, a 4-byte link count and two flag bytes.
				dv = buildResponse(20 + 22, 22, messageId, userId, 0);
				long size = 0;
				try {
					size = Files.size(path);
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
				// Example: a size of 5000000000 gives hi 1 and lo 705032704; the allocation size
				// is sent equal to the end of file.
				int lo = (int) size;
				int hi = (int) (size >> 32);
				//allocation_size
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				//end_of_file
				dv.setLittleEndian32(lo);
				dv.setLittleEndian32(hi);
				//link count
				dv.setLittleEndian32(1);
				dv.setByte(0x00); //delete_pending
				dv.setByte(Files.isDirectory(path) ? 1 : 0); //is_dir
				break;
			}
			case 35: // FileAttributeTagInformation
				// Eight bytes: the attribute word and a zero reparse tag.
				dv = buildResponse(20 + 8, 8, messageId, userId, 0);
				dv.setLittleEndian32(attributes);
				dv.setLittleEndian32(0);
				break;
			default:
				dv = buildResponse(20, 0, messageId, userId, 0xC000000D); // STATUS_INVALID_PARAMETER
		}
		dv.markEnd();
		return dv;
	}
	
	/**
	 * Only FileBasicInformation with the hidden bit, rename, disposition and size changes act;
	 * every other class returns invalid parameter.
	 */
	public final int setFileInformation(int handle, int infolevel, DataView data) {
		OpenFile file = openFiles.get(handle);
		if (file == null) {
			return 0xC0000008; // STATUS_INVALID_HANDLE
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--setInfo " + file.path.toString() + " info_class:" + infolevel + " file: " + handle);
		}
		final Path fp = file.path;
		switch (infolevel) {
			case 4: { // FileBasicInformation
				// Steps over the four 8-byte time fields to reach the 32-bit attribute word.
				data.skipPosition(16);
				// time value, not applied
				data.getLittleEndian64();
				data.skipPosition(8);
				long bits = data.getLittleEndian32();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("--setAtrib " + file.path.toString() + " attr:" + bits);
				}
				// Setting the hidden attribute breaks out with success; any other attribute word,
				// or a failed setAttribute, falls through to not supported.
				if ((bits & 0x00000002/*FILE_ATTRIBUTE_HIDDEN*/) != 0) {
					try {
						Files.setAttribute(fp, "dos:hidden", Boolean.TRUE);
						break;
					} catch (IOException e) {
						logger.log(Level.WARNING, fp.toString(), e);
					}
				}
				return 0xC00000BB; // STATUS_NOT_SUPPORTED
			}
			case 10: { // FileRenameInformation
				data.skipPosition(2);
				// A length of zero or less, including a value at or above 2^31 that turns negative
				// in the cast, is rejected before the name is read.
				int filePathLength = (int)data.getLittleEndian32();
				if (filePathLength <= 0) {
					return 0xC000000D; // STATUS_INVALID_PARAMETER
				}
				String newRel = data.getUnicodeString(filePathLength);
				try {
                    final Path root = ((DeviceInfo) context.getDevice(file.deviceId)).getDevicePath();
                    Path newPath = root.resolve(PathTool.toRelative(newRel));
                    // The same containment rule as in createOrOpen, applied to the rename target.
                    if (!isInsideRoot(root, newPath)) {
                        logger.warning("Rename target outside device root:" + newRel);
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }
                    // flush runs while file.path still names the old location.
                    file.flush();
                    final Path oldPath = file.path;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Rename " + oldPath + " to " + newPath);
                    }
                    // REPLACE_EXISTING lets the rename overwrite an existing target; file.path
                    // then moves so later requests on this handle use the new location.
                    Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);                     
                    file.path = newPath;
                    if (context.listener !=null) {
                        context.listener.fileRenamed(oldPath, newPath);
                    }
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "setInfo rename", ex);
					return 0xC0000022; // STATUS_ACCESS_DENIED
				}
				break;
			}
			case 13: // FileDispositionInformation
				// Only marks the record; closeFile acts on the flag.
				file.deletePending = true;
				break;
			// Both classes set the size through SeekableByteChannel.truncate, which only shrinks,
			// so a size above the current one leaves the file as it is.
			case 20: // FileEndOfFileInformation
			case 19: // FileAllocationInformation
				// Records whether an earlier read or write had already opened the channel.
				boolean wasOpen = file.channel != null;
				if (!file.openChannel()) {
					return 0xC0000022; // STATUS_ACCESS_DENIED
				}
				final SeekableByteChannel channel = file.channel;
				final long fileSize = data.getLittleEndian64();
				try {
					channel.truncate(fileSize);
				} catch (NonWritableChannelException e) { // a read-only file
					return 0xC0000022; // STATUS_ACCESS_DENIED
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					return 0xC000007F; // STATUS_DISK_FULL
				}
				// flush follows only when this call opened the channel, so a channel opened
				// earlier stays as it was.
				if (!wasOpen)
					file.flush();
				break;
			default:
				logger.warning("IRP Set File Information class not found: " + infolevel);
				return 0xC000000D; // STATUS_INVALID_PARAMETER
		}
		return 0;
	}

	public final synchronized DataView queryVolumeInformation(int handle, int infolevel,int messageId, int userId) {
		final OpenFile file = openFiles.get(handle);
		if (file == null) {
			DataView dv = buildResponse(20, 0, messageId, userId, 0xC0000008); // STATUS_INVALID_HANDLE
			dv.markEnd();
			return dv;
		}
		final DeviceInfo device = (DeviceInfo) super.context.getDevice(file.deviceId);
		final DataView dv;

		switch (infolevel) {
			case 5: { // FileFsAttributeInformation
				// The 22 bytes are the attribute flags, the maximum name component length, the
				// name length in bytes and the 10-byte name of five UTF-16 units.
				dv = buildResponse(20 + 22, 22, messageId, userId, 0);
				//FSVolumeAttribute
				dv.setLittleEndian32(3);
				// Max component name
				dv.setLittleEndian32(255);

				// length of system name
				dv.setLittleEndian32(5 * 2);
				// name
				dv.setUnicodeString("RDPFS");
				break;
			}
			case 1: { // FileFsVolumeInformation
				final String name = device.dosName;
				final int len = name.length();
				// A volume name of n characters needs 17 + 2n bytes: 8 time bytes, 4 serial, 4
				// length, 1 flag and the name; four characters give 25.
				dv = buildResponse(20 + 17 + len * 2, 17 + len * 2, messageId, userId, 0);
				// file time
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(0);
				//volume serial
				dv.setLittleEndian32(device.getSerial());

				// length of volume name
				dv.setLittleEndian32(len * 2);

				// supports objects flag
				dv.setByte(0);
				dv.setUnicodeString(name);
				break;
			}
			case 3: { // FileFsSizeInformation
				dv = buildResponse(20 + 24, 24, messageId, userId, 0);
				//Total Blocks
				long size = device.getTotalBlocks() / 512L;
				dv.setLittleEndian32((int) size);
				dv.setLittleEndian32((int) (size >> 32));
				// avail blocks
				size = device.getFreeBlocks() / 512L;
				dv.setLittleEndian32((int) size);
				dv.setLittleEndian32((int) (size >> 32));
				// sct/unit
				dv.setLittleEndian32(512);
				// bytes/sector
				dv.setLittleEndian32(device.getBlockSize());
				break;
			}
			case 7: { // FileFsFullSizeInformation
				dv = buildResponse(20 + 32, 32, messageId, userId, 0);
				//Total Blocks
				dv.setLittleEndian32((int) (device.getTotalBlocks() / 512L));
				dv.setLittleEndian32(0);
				// caller avail blocks
				long size = device.getFreeBlocks() / 512L;
				dv.setLittleEndian32((int) size);
				dv.setLittleEndian32((int) (size >> 32));
				// actual avail blocks
				size = device.getFreeBlocks() / 512L;
				dv.setLittleEndian32((int) size);
				dv.setLittleEndian32((int) (size >> 32));
				// sct/unit
				dv.setLittleEndian32(512);
				// bytes/sector
				dv.setLittleEndian32(device.getBlockSize());
				break;
			}
			default:
				logger.warning("unimplemented IRP Query Volume Information class:" + infolevel);
				dv = buildResponse(20, 0, messageId, userId, 0xC00000BB); // STATUS_NOT_SUPPORTED
		}
		dv.markEnd();
		return dv;
	}

	/**
	 * Returns one directory entry per call: a request carrying a pattern starts a fresh listing,
	 * later requests continue it, and 0x80000006 is sent once it is used up.
	 */
	public final synchronized DataView queryDirectory(int handle, int infolevel, String fileSubpath,int messageId, int userId){
		Path path;
		final OpenFile file = openFiles.get(handle);
		if (file == null) {
			final DataView dv = buildResponse(messageId, userId, 0xC0000008); // STATUS_INVALID_HANDLE
			// Error responses carry one byte past the header.
			dv.skipPosition(1); // offset length
			dv.markEnd();
			return dv;
		}
		path = null;
		switch (infolevel){
			case 3: // FileBothDirectoryInformation
			case 2: // FileFullDirectoryInformation
			case 12: // FileNamesInformation
			case 1: // FileDirectoryInformation
				if ((fileSubpath!=null) && (fileSubpath.length()>0)) { //wildcard is set, it comes at first request
					// Example: "\\docs\\*.txt" gives p 5 and pattern "*.txt"; with no backslash p
					// is -1 and the whole string becomes the pattern.
					int p = fileSubpath.lastIndexOf('\\');
					file.pattern = fileSubpath.substring(p + 1);
					final Path dir = file.path;

					try {
						DirectoryStream<Path> stream = Files.newDirectoryStream(dir, new WildcardFilter(file.pattern).getFilter());
						// The previous listing stream is closed before it is replaced, so a
						// repeated search restarts from the first matching entry.
						if (file.stream != null) {
							file.iterator = null;
							try {
								file.stream.close();
							} catch (IOException e) {}
						}
						file.stream = stream;
						file.iterator = stream.iterator();
					} catch (IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
				if (file.iterator!=null && file.iterator.hasNext()) {
					path = file.iterator.next();
				}
				if (path == null) {
					DataView dv = buildResponse(messageId, userId, 0x80000006);//no more file
					dv.skipPosition(1);
					dv.markEnd();
					return dv;
				}
				break;
			default:
				// For any other class path stays null and the second switch reaches its default,
				// so name is never used.
				logger.warning("unimplemented info calss:" + infolevel);
		}
		DataView data;

		final String name = path != null ? path.getFileName().toString() : null;

		switch (infolevel){
		case 12: // FileNamesInformation
			{
				// The payload is 12 + 2n bytes: offset, file index, name length and the name;
				// "a.txt" gives 42 in all.
				final int firstFrameSize = 32 + name.length() * 2;
				data = buildResponse(firstFrameSize, firstFrameSize - 20, messageId, userId, 0);
				//offset
				data.setLittleEndian32(0);
				//file index
				data.setLittleEndian32(0);
				//length
				data.setLittleEndian32(name.length() * 2);
				//name
				data.setUnicodeString(name);
			}
			break;
		case 1: { // FileDirectoryInformation
			// 84 is the 20-byte header plus offset, file index, 32 time bytes, 20 bytes of sizes
			// and attributes and a 4-byte name length, before the name.
			final int firstFrameSize = 84 + name.length() * 2;
			data = buildResponse(firstFrameSize, firstFrameSize - 20, messageId, userId, 0);
			//offset
			data.setLittleEndian32(0);
			//file index
			data.setLittleEndian32(0);

			setTimestamps(data, path);
			setAttributesAndSize(data, path);
			//length of file name
			data.setLittleEndian32(name.length() * 2);
			//file name
			data.setUnicodeString(name);
			break;
		}
		case 2: { // FileFullDirectoryInformation
			// Four bytes more than FileDirectoryInformation for the ea size word.
			final int firstFrameSize = 88 + name.length() * 2;
			data = buildResponse(firstFrameSize, firstFrameSize - 20, messageId, userId, 0);
			//offset
			data.setLittleEndian32(0);
			//file index
			data.setLittleEndian32(0);

			setTimestamps(data, path);
			setAttributesAndSize(data, path);
			//length of file name
			data.setLittleEndian32(name.length() * 2);
			//ea size
			data.setLittleEndian32(0);
			//file name
			data.setUnicodeString(name);
			break;
		}
		case 3: { // FileBothDirectoryInformation
			// 114 = 88 plus a one-byte short name length, a reserved byte and a 24-byte short name area.
			final int firstFrameSize = 114 + name.length() * 2;
			data = buildResponse(firstFrameSize, firstFrameSize - 20, messageId, userId, 0);
			//offset
			data.setLittleEndian32(0);
			//file index
			data.setLittleEndian32(0);

			setTimestamps(data, path);
			setAttributesAndSize(data, path);
			//length of file name
			data.setLittleEndian32(name.length() * 2);
			//ea size
			data.skipPosition(4);
			//short name length
			data.setByte(0);

			// The reserved byte and the short name area are left empty.
			data.skipPosition(25);
			//file name
			data.setUnicodeString(name);
			break;
		}
		default:
			logger.warning("unimplemented Query Directory Information class:" + infolevel);
			data = buildResponse(messageId, userId, 0xC00000BB); // STATUS_NOT_SUPPORTED
			data.skipPosition(1);
		}
		data.markEnd();
		return data;
	}
	
	/**
	 * Converts Java milliseconds to Windows file time in 100-nanosecond units: milliseconds are
	 * cut to whole seconds, the Windows epoch offset in seconds is added and the sum is multiplied
	 * by 10^7; 1500 ms gives 116444736010000000.
	 */
	private static long toWindowsTime(long millis) {
		return (millis / 1000 + 11644473600L) * 10000000;
	}

	/**
	 * Both paths are made absolute and normalized before Path.startsWith compares whole name
	 * elements: /data/dev/../other becomes /data/other and fails against root /data/dev, and
	 * /data/devX fails too.
	 */
	private static boolean isInsideRoot(Path root, Path target) {
		final Path base = root.toAbsolutePath().normalize();
		return target.toAbsolutePath().normalize().startsWith(base);
	}

	/**
	 * Writes 32 bytes: the last-modified file time in all four time slots, or zero if it cannot be
	 * read.
	 */
	private static void setTimestamps(DataView data,Path path) {
		long time = 0;
		try {
			time = toWindowsTime(Files.getLastModifiedTime(path).toMillis());
		} catch (IOException e) {
			logger.log(Level.INFO, path.toString(), e);
		}
		int lo = (int) time; int hi = (int) (time >> 32);
		//creation_time
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
		//last_access_time
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
		//last_write_time
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
		//change_time
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
	}

	/**
	 * Writes 20 bytes: the size as allocation size and end of file, then the attribute word;
	 * NORMAL is chosen before the read-only test, so a plain read-only file reports 0x81.
	 */
	private static void setAttributesAndSize(DataView data,Path path) {
		int attr = 0;
		if (Files.isDirectory(path)) {
			attr = 0x10; // FILE_ATTRIBUTE_DIRECTORY
		}
		try {
			if (Files.isHidden(path)) {
				attr |= 0x02; // FILE_ATTRIBUTE_HIDDEN
			}
		} catch (IOException e) {
			logger.log(Level.INFO, path.toString(), e);
		}
		if (attr == 0) {
			attr |= 0x80; // FILE_ATTRIBUTE_NORMAL
		}
		if (Files.isReadable(path) && !Files.isWritable(path)) {
			attr |= 0x01; // FILE_ATTRIBUTE_READONLY
		}
		long size = 0;
		try {
			size = Files.size(path);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		int lo = (int) size;
		int hi = (int) (size >> 32);
		//allocation_size
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
		//end_of_file
		data.setLittleEndian32(lo);
		data.setLittleEndian32(hi);
		//file attribute
		data.setLittleEndian32(attr);
	}

	@Override
	public final synchronized DataView deviceControl(int handle, int code, int messageId,DataView data) {
		DataView dv = buildResponse(code, messageId, 0xC000000D); // STATUS_INVALID_PARAMETER
		dv.setByte(0);
		dv.markEnd();
		return dv;
	}

	public final synchronized int getStatus() {
		return 0;
	}

    @Override
    public final void closeAll() {
        for (OpenFile file : openFiles.values()) {
            file.close();
        }
        openFiles.clear();
        System.gc();
        System.runFinalization();
    }
}
