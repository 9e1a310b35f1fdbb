package com.privitra.tools;

/**
 * Number parsing that answers 0 for text that is no number.
 */
public class NumberUtil {
	public static int parseHexInt(String s) {
		return parse(s, 16);
	}

	public static int parseInt(String s) {
		return parse(s, 10);
	}

	private static int parse(String s, int radix) {
		try {
			return Integer.parseInt(s.trim(), radix);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
