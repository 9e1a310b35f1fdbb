/*
 * Parses a URL's query string into a map that keeps parameters in the order they first appear.
 */
package com.privitra.http.handler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of a request URL.
 */
public class HttpRequest {
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public HttpRequest(String url) {
		int q = url.indexOf('?');
		if (q >= 0) {
			// Splits the text after the first '?' on '&' and skips empty pieces, so "?&a=1&" gives
			// only a.
			for (String pair : url.substring(q + 1).split("&")) {
				if (pair.isEmpty()) continue;
				int e = pair.indexOf('=');
				String key = e < 0 ? pair : pair.substring(0, e);
				String value = e < 0 ? "" : pair.substring(e + 1);
				// A name without '=' maps to "", and a repeated name keeps its last value, so
				// "?a&a=2" gives a="2".
				parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
