package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.license.License;

import java.util.logging.Logger;

/**
 * Holds the licence in force: the unlicensed one until a licence file named by licenseFile is
 * loaded. setLicenseApplied(true) makes the next getCurrent() read the file again.
 */
public class LicenseManager {
	private static final Logger logger = Logger.getLogger(LicenseManager.class.getName());
	private static License current = License.unlicensed();
	private static boolean applied;

	public static synchronized License getCurrent() {
		if (applied) {
			applied = false;
			String file = Config.getInstance().getLicenseFile();
			try {
				current = LicenseLoader.load(file);
			} catch (Exception e) {
				logger.warning("No valid licence: " + e.getMessage());
			}
		}
		return current;
	}

	public static synchronized void setLicenseApplied(boolean applied) {
		LicenseManager.applied = applied;
	}
}
