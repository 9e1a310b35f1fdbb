package com.privitra.tools;

/**
 * HTML helpers.
 */
public class Html {
	/**
	 * Text as HTML: the markup characters escaped, line breaks as &lt;br&gt;.
	 */
	public static String fromText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br>");
	}
}
