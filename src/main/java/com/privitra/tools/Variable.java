package com.privitra.tools;

/**
 * Values of this host, set by the start.
 */
public class Variable {
	public static String HOST_NAME;
	public static String HOST_ADDRESS;
}
