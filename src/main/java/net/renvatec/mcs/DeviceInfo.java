package net.renvatec.mcs;

import com.privitra.DeviceOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A folder of the gateway redirected as a drive (RDPDR_DTYP_FILESYSTEM): its files are served by
 * a FileOperation that never leaves it. The device data is the drive's name, UTF-16LE with a NUL.
 */
public class DeviceInfo extends AbstractDevice {
	private static final Logger logger = Logger.getLogger(DeviceInfo.class.getName());
	private final Path path;
	private final FileOperation operation = new FileOperation();
	private final byte[] data;

	public DeviceInfo(String name, Path path) {
		this.path = path;
		deviceType = RDPDR_DTYP_FILESYSTEM;
		dosName = name;
		data = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
	}

	public Path getDevicePath() {
		return path;
	}

	@Override
	public DeviceOperation getOperationInstance() {
		return operation;
	}

	@Override
	public byte[] getDeviceData() {
		return data;
	}

	@Override
	public int getDeviceDataLength() {
		return data.length;
	}

	/** The volume serial number: taken from the folder's path. */
	public int getSerial() {
		return path.toAbsolutePath().hashCode();
	}

	/** Blocks of getBlockSize() bytes in the folder's file store. */
	public long getTotalBlocks() {
		FileStore s = store();
		try {
			return s == null ? 0 : s.getTotalSpace() / getBlockSize();
		} catch (IOException e) {
			return 0;
		}
	}

	public long getFreeBlocks() {
		FileStore s = store();
		try {
			return s == null ? 0 : s.getUsableSpace() / getBlockSize();
		} catch (IOException e) {
			return 0;
		}
	}

	public int getBlockSize() {
		return 512;
	}

	private FileStore store() {
		try {
			return Files.getFileStore(path);
		} catch (IOException e) {
			logger.log(Level.FINE, e.getMessage(), e);
			return null;
		}
	}
}
