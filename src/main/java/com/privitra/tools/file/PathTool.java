package com.privitra.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Path helpers.
 */
public class PathTool {
	/**
	 * Turns a URL or Windows path into a path relative to a root: leading slashes go and '/' and
	 * '\\' become the platform's separator.
	 */
	public static String toRelative(String path) {
		int i = 0;
		while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\')) {
			i++;
		}
		return path.substring(i).replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * The path with '/' as its separator.
	 */
	public static String toUnixPath(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Deletes a folder with everything in it, the deepest first.
	 */
	public static void deleteDirectory(Path dir) throws IOException {
		try (Stream<Path> all = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}
}
