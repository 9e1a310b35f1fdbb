package com.privitra.gateway.tool;

import java.util.Locale;

/**
 * A list of refused names, any case: a plain entry is an extension (without the dot), an entry
 * with '*' or '?' a wildcard pattern of the name's last path segment (such as "secret*" or "*.tar.gz").
 */
public class FileFilter {
	private final String[] extensions;

	public FileFilter(String[] extensions) {
		this.extensions = extensions == null ? new String[0] : extensions;
	}

	/**
	 * Whether the name matches one of the entries.
	 */
	public boolean has(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		String last = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
		for (String e : extensions) {
			String p = e.toLowerCase(Locale.ROOT);
			if (p.indexOf('*') >= 0 || p.indexOf('?') >= 0
					? last.matches(("\\Q" + p + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))
					: !p.isEmpty() && n.endsWith("." + p)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the name is not refused. */
	public boolean isAllowed(String name) {
		return !has(name);
	}

	/** Whether none of the names is refused. */
	public boolean isAllowed(String[] names) {
		for (String name : names) {
			if (has(name)) {
				return false;
			}
		}
		return true;
	}
}
