package com.privitra;

import com.privitra.license.License;

import java.io.File;
import java.io.IOException;

/**
 * Reads a licence file. The licence format and its verification key are not part of this build,
 * so no file can be verified and every file is refused.
 */
public class LicenseLoader {
	public static License load(String path) throws IOException {
		if (path == null || !new File(path).isFile()) {
			throw new IOException("Licence file not found: " + path);
		}
		throw new IOException("Licence file cannot be verified: " + path);
	}
}
