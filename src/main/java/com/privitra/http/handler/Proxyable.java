package com.privitra.http.handler;

/**
 * A handler that may take over a request as a proxy.
 */
public interface Proxyable {
	public boolean isProxied();
}
