package com.privitra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.privitra.http.HttpTool;

class ToolsTest {
	@Test
	void jsonEscapeQuotesBackslashAndControlChars() {
		assertEquals("a\\\"b\\\\c\\nd\\te\\u0001", JSON.escape("a\"b\\c\nd\te\u0001"));
		assertEquals("", JSON.escape(null));
	}

	@Test
	void encodedNamesDecodeToThemselves() {
		for (String name : new String[] { "a b.txt", "a+b.txt", "100%.txt", "\u00e9 +%20" }) {
			assertEquals(name, HttpTool.decode(HttpTool.encode(name)));
		}
		assertEquals("a%20b%2Bc", HttpTool.encode("a b+c"));
	}
}
