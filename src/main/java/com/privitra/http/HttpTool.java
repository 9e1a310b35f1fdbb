package com.privitra.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers.
 */
public class HttpTool {
	public static String encode(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Decodes %XX escapes as UTF-8; a '+' stays a '+'.
	 */
	public static String decode(String s) {
		return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
