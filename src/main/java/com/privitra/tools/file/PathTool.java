package com.privitra.tools.file;

import java.io.File;

/**
 * Path helpers.
 */
public class PathTool {
	/**
	 * Turns a URL path into a path relative to a root: leading slashes go and '/' becomes the
	 * platform's separator.
	 */
	public static String toRelative(String path) {
		int i = 0;
		while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\')) {
			i++;
		}
		return path.substring(i).replace('/', File.separatorChar);
	}

	/**
	 * The path with '/' as its separator.
	 */
	public static String toUnixPath(String path) {
		return path.replace('\\', '/');
	}
}
