package com.privitra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ToolsTest {
	@Test
	void jsonEscapeQuotesBackslashAndControlChars() {
		assertEquals("a\\\"b\\\\c\\nd\\te\\u0001", JSON.escape("a\"b\\c\nd\te\u0001"));
		assertEquals("", JSON.escape(null));
	}
}
