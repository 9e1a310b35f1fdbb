package com.privitra;

/**
 * A request for the text a session copied (SSH sessions answer none): the browser fills content
 * while pending, and notifies lock.
 */
public class CopyTextRequest {
	public final Object lock = new Object();
	public volatile boolean pending;
	public volatile Content content;

	/** The copied text and its type (such as text/plain). */
	public static class Content {
		public String type;
		public String text;

		/** "type;text", as the client reads it. */
		public String getText() {
			return type + ";" + text;
		}
	}
}
