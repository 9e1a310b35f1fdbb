package com.privitra;

/**
 * Data of the session's clipboard: its type (such as text/plain) and text.
 */
public class ClipboardContent {
	public String mimeType;
	public String text;
}
