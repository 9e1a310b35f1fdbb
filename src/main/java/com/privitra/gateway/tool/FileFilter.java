package com.privitra.gateway.tool;

import java.util.Locale;

/**
 * A list of file extensions (without the dot, any case).
 */
public class FileFilter {
	private final String[] extensions;

	public FileFilter(String[] extensions) {
		this.extensions = extensions == null ? new String[0] : extensions;
	}

	/**
	 * Whether the name ends in one of the extensions.
	 */
	public boolean has(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		for (String e : extensions) {
			if (!e.isEmpty() && n.endsWith("." + e.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}
}
