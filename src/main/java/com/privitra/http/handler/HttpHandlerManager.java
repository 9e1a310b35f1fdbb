/*
 * Maps the first path segment of a request URI to a handler class and creates a new handler
 * instance on every request. The table is static and shared by all callers; register adds
 * handlers but refuses names already taken.
 */
package com.privitra.http.handler;

import java.util.HashMap;
import java.util.Map;

public class HttpHandlerManager {
	
	public static final String EVENT = "EVENT";
	public static final String CHUNK ="CHUNK";
	

	private static Map<String,Class> handlers = new HashMap<String,Class>(); 
	
	public static HttpHandlerInterface getHandler(String requestURI) throws InstantiationException, IllegalAccessException
	{
		// The key runs from index 1 to the first '/' or '?', else the end: "/EVENT/info" gives
		// "EVENT" and "/CHUNK?x=/y" gives "CHUNK". The lookup is case-sensitive.
		int idx = requestURI.indexOf('/', 1); // example /events/info
		int query = requestURI.indexOf('?', 1); // example /update?info
		
		if(idx < 0 || (query >= 0 && query < idx))
			idx = query;
		
		if(idx < 0)
			idx = requestURI.length();
		
		String key = requestURI.substring(1, idx);
		
		Class cls = handlers.get(key);
		
		// An unknown key returns null, and a failed newInstance is rethrown as
		// InstantiationException with the cause's message.
		if(cls != null)
			try {
				return (HttpHandlerInterface )cls.newInstance();
			} catch (Exception e) {
				throw new InstantiationException(e.getMessage());
			}
		
		return null;
	}
	
	/**
	 * A new instance of the handler registered under name, or null.
	 */
	public static HttpHandlerInterface getHandlerByName(String name) throws InstantiationException, IllegalAccessException
	{
		return getHandler("/" + name);
	}

	public static HttpMonitorHandlerInterface getMonitorHandler(String name) throws InstantiationException, IllegalAccessException
	{
		return (HttpMonitorHandlerInterface) getHandlerByName(name);
	}

	public static void register(String name, Class cls)
	{
		Class cur = handlers.get(name);
		
		if(cur != null)
			throw new RuntimeException(name+" handler has been registed by " + cur.getName());
		
		handlers.put(name, cls);
	}
}
