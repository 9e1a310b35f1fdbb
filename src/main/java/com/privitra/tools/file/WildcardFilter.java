package com.privitra.tools.file;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * A file name pattern as the RDP server sends it: '*' any characters, '?' one, case ignored;
 * "*.*" matches every name, with or without a dot.
 */
public class WildcardFilter {
	private final Pattern regex;

	public WildcardFilter(String pattern) {
		if ("*.*".equals(pattern)) {
			pattern = "*";
		}
		StringBuilder b = new StringBuilder();
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
			b.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		regex = Pattern.compile(b.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	public DirectoryStream.Filter<Path> getFilter() {
		return p -> regex.matcher(p.getFileName().toString()).matches();
	}
}
