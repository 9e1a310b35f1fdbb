package com.privitra.recording;

import com.privitra.http.handler.PlaySrtHandler;

import java.io.IOException;

/**
 * Writes timeline entries (SRT numbering and times) through the handler's stream as HTML sections.
 */
public class SrtWriter {
	private final PlaySrtHandler handler;

	public SrtWriter(PlaySrtHandler handler) {
		this.handler = handler;
	}

	/**
	 * One entry: its number, its span as "hh:mm:ss,mmm --> hh:mm:ss,mmm" (ms from the recording's
	 * start), and its text; the link seeks to the start.
	 */
	public void writeTimedContent(String text, long start, long end, int seq) throws IOException {
		handler.writeHtmlSection(seq, start, time(start) + " --> " + time(end), text);
	}

	private static String time(long ms) {
		return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
