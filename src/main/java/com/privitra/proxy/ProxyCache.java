/*
 * Keeps one static ConcurrentHashMap from request path to proxy handler, shared by all callers;
 * get resolves a header by its path first, then by the path taken from its Referer.
 */
package com.privitra.proxy;

import com.privitra.protocol.HttpHeader;

import java.util.concurrent.ConcurrentHashMap;

public class ProxyCache {

	static private ConcurrentHashMap<String, ProxyInterface> pool = new ConcurrentHashMap<String, ProxyInterface>();

	public static ProxyInterface get(HttpHeader header) {
		if (header == null)
			return null;
		String path = header.getPath();

		if (path == null)
			return null;

		ProxyInterface iproxy = pool.get(path);
		if (iproxy == null) {
			String referer = header.getHeader("Referer");
			if (referer != null) {
				String host = header.getHeader("Host");
				int i = referer.indexOf(host);
				if (i > 0) {
					referer = referer.substring(i + host.length());

				}
				iproxy = pool.get(referer);
			}
		}
		return iproxy;
	}

	public static void put(String path, ProxyInterface iproxy) {
		pool.put(path, iproxy);
	}

	public static boolean isProxy(HttpHeader header) {
		ProxyInterface proxy = get(header);
		if (proxy != null) {
			return true;
		}
		// With no cached handler, the answer comes from ProxyInterface's own static check.
		return ProxyInterface.isProxy(header);

	}
}
