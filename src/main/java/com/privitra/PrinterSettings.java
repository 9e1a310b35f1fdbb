package com.privitra;

import java.nio.file.Path;

/**
 * A printer given by the session's settings instead of the one the rdpdr channel picks by the
 * server's version: its driver and name as set.
 */
public class PrinterSettings extends PrinterDevice {
	public PrinterSettings(String driverName, String printerName, Path root) {
		super(driverName, printerName, true, root);
	}
}
