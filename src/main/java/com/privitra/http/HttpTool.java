package com.privitra.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL encoding helpers.
 */
public class HttpTool {
	/**
	 * Encodes as UTF-8 %XX escapes, a space as %20, so that decode reads back the same text.
	 */
	public static String encode(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Decodes %XX escapes as UTF-8; a '+' stays a '+'.
	 */
	public static String decode(String s) {
		return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * The fields of a url-encoded form body or query ("a=1&b=x+y"); a '+' is a space.
	 */
	public static Map<String, String> queryToMap(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int e = pair.indexOf('=');
			if (!pair.isEmpty()) {
				map.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8),
						e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
