/*
 * Fixed numeric codes of client messages: 1 is login information and codes from 100 up are errors.
 */
package com.privitra.gateway.client;

/**
 * Codes of the messages shown to the client (websocket.Message).
 */
public class Information {
	public static final int INFO_LOGIN = 1;
	public static final int ERROR_GENERAL = 100;
	public static final int ERROR_INVALID_SYMLINK = 101;
	public static final int ERROR_WRONG_SYMLINK_PWD = 102;
	public static final int ERROR_ACCESS_RIGHT = 103;
	public static final int ERROR_NO_SPACE = 104;
	public static final int ERROR_FILE_TYPE_BLOCKED = 105;
	public static final int ERROR_LICENSE = 106;
	public static final int ERROR_AUTHENTICATION = 107;
}
