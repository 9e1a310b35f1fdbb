package net.renvatec.mcs;

import com.privitra.DeviceManager;
import com.privitra.DeviceOperation;
import com.privitra.OperationContext;
import com.privitra.PrinterOperations;

import net.renvatec.utils.DataView;

/**
 * Base of a device operation: the context it serves (set when its device joins), file handles
 * from 1, and the Device I/O Response header (MS-RDPEFS 2.2.1.5.1). The rdpdr channel's request
 * names lead to the operation's own.
 */
public abstract class AbstractOperation implements DeviceOperation, PrinterOperations {
	protected OperationContext context;
	protected int handleCounter = 1;

	protected final int nextHandle() {
		return handleCounter++;
	}

	/**
	 * A response of len bytes: the header, device id, completion id, status and the information
	 * length, the position after them.
	 */
	protected static DataView buildResponse(int len, int infoLength, int deviceId, int completionId, int status) {
		DataView d = new DataView(len);
		d.setLittleEndian16(0x4472);
		d.setLittleEndian16(0x4943);
		d.setLittleEndian32(deviceId);
		d.setLittleEndian32(completionId);
		d.setLittleEndian32(status);
		d.setLittleEndian32(infoLength);
		return d;
	}

	/** A response with no information (21 bytes, the position at its last, padding byte). */
	protected static DataView buildResponse(int deviceId, int completionId, int status) {
		return buildResponse(21, 0, deviceId, completionId, status);
	}

	@Override
	public void attach(DeviceManager manager) {
		context = manager;
	}

	@Override
	public void detach() {
		context = null;
	}

	public abstract int[] createOrOpen(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int options,
			String path);

	public abstract int readFile(int handle, int[] len, long offset, byte[] body);

	public abstract int writeFile(int handle, int len, long offset, byte[] data, int position);

	public abstract DataView queryFileInformation(int handle, int infoClass, int deviceId, int completionId);

	public abstract int setFileInformation(int handle, int infoClass, DataView data);

	public abstract int getStatus();

	public abstract void closeAll();

	@Override
	public int[] create(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int options, String path) {
		return createOrOpen(deviceId, desiredAccess, fileAttributes, sharedAccess, disposition, options, path);
	}

	@Override
	public int read(int fileId, int[] len, long offset, byte[] buf) {
		return readFile(fileId, len, offset, buf);
	}

	@Override
	public int write(int fileId, int len, long offset, byte[] data, int pos) {
		return writeFile(fileId, len, offset, data, pos);
	}

	@Override
	public DataView queryInformation(int fileId, int infoClass, int deviceId, int completionId) {
		return queryFileInformation(fileId, infoClass, deviceId, completionId);
	}

	@Override
	public int setInformation(int fileId, int infoClass, DataView data) {
		return setFileInformation(fileId, infoClass, data);
	}

	@Override
	public int lock() {
		return getStatus();
	}

	@Override
	public void dispose() {
		closeAll();
	}
}
