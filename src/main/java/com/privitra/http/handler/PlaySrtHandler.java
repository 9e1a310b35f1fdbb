/*
 * Streams a recorded session's keyboard input to the client as an HTML timeline, using HTTP
 * chunked transfer encoding. doGet finds the recording through a player plugin, or as a file under
 * the recording directory or web root. It writes the response headers and page header, skips past
 * a 64-byte header, and passes each keyboard or SSH input record to one of four handlers chosen by
 * type. The handlers build typed text in the indexer's current line and end entries through
 * flushLine or the Enter branches, which hand the text, start and end offsets and a sequence
 * number to the indexer's writer. At end of input, or on a bad record length, the last text is
 * flushed, the page closed and the final chunk sent.
 */
package com.privitra.http.handler;

import com.privitra.ByteUtil;
import com.privitra.KeyEventRecorder;
import com.privitra.KeySymbols;
import com.privitra.StreamReader;
import com.privitra.gateway.Config;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.http.HttpOutStream;
import com.privitra.recording.RecordingObj;
import com.privitra.tools.Html;
import com.privitra.tools.file.PathTool;
import net.renvatec.utils.DataView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;

public class PlaySrtHandler extends AbstractGetHandler implements PlayerInterface{
	private final static Logger logger = Logger.getLogger(PlaySrtHandler.class.getName());
	
	private static Config cfg = Config.getInstance();
	/**
	 * Set from parameter f on each request and reused by writeHtmlHeader and writeHtmlSection to
	 * build player links.
	 */
	private String recordingFileName;
	
	/**
	 * Response stream of the current request; writeString and writeEnd write to it, so it must be
	 * set before either runs.
	 */
	private HttpOutStream hos;
	/**
	 * Created on the first request and kept on this instance; later requests clear its pending
	 * line and restart its sequence at 0 instead of building a new one.
	 */
	private KeyEventRecorder indexer;
	
	public PlaySrtHandler() {
	}

	@Override
	protected void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		Map<String, String> parameters = request.getParameters();
		
		// Get the recording file name
		recordingFileName = parameters.get("f");
		if (recordingFileName == null) throw new HttpHandlerException("Parameter missed: \"file\"");

		StreamInfo stream;
		// A stream shorter than 64 bytes cannot hold the recording header, so it is refused like a
		// missing one; close accepts the null case.
		if ( (stream = getInputStream(parameters)) == null || stream.length < 64L) {
			close(stream);
			throw new HttpHandlerException("Could not find the file: " + parameters.get("f"));
		}
		hos = response.getOuputStream();
		// Set up for http chunked transfer:
		try {
			// Status line and headers are written by hand; because of Transfer-Encoding: chunked,
			// every later body write must go through writeString and the body must end with
			// writeEnd.
			hos.writeln("HTTP/1.1 200 OK");
			hos.writeln("Content-Type: text/html; charset=UTF-8");
			hos.writeln("Transfer-Encoding: chunked");
			hos.writeln("Cache-Control: no-cache");
			hos.writeln("Access-Control-Allow-Origin: *");
			hos.writeln("Connection: keep-alive");
			hos.writeln();
		} catch (IOException e) {
			e.printStackTrace();
			close(stream);
			throw new HttpHandlerException("Failed to send http response: " + e.getMessage());
		}
		
		// The pending text and sequence are reset so entries from an earlier request do not carry
		// into this page.
		if( indexer != null) {
			if (indexer.line != null) {
				indexer.line.clear();
			}
			indexer.sequence = 0;
		}else {
			indexer = new KeyEventRecorder(this, cfg.getRecordingIndexingInterval());
		}
		
		try {
			writeHtmlHeader();
			InputStream input = stream.input;
			// 64-byte recording header holds the start time
			indexer.baseTime = KeyEventRecorder.parseHeaderTime(StreamReader.readFully(input, 64));
			// The loop ends only by EOFException, raised by readFully or by the length check; any
			// other IOException skips writeHtmlEnd but still reaches writeEnd and close.
			try {
				while (true) {
					// Each record starts with a 10-byte head: length, time and type. The length
					// counts the 2 type bytes plus the payload, so length 10 means an 8-byte
					// payload.
					int length = ByteUtil.readInt(StreamReader.readFully(input, 4), 0);
					long time = ByteUtil.readInt(StreamReader.readFully(input, 4), 0);
					short type = ByteUtil.readShort(StreamReader.readFully(input, 2), 0, false);
					// A length below 2, or a payload longer than the whole stream, is treated as
					// end of input, so the page is still closed normally.
					if (length < 2 || length - 2 > stream.length) {
						throw new EOFException("Invalid record length: " + length);
					}
					// The payload is read before the type filter so that the stream stays aligned
					// on the next record even when this one is skipped.
					byte[] payload = StreamReader.readFully(input, length - 2);
					// Only keyboard and SSH input objects are indexed
					if (type != 68 && type != 69 && type != 67 && type != 70 && type != 71) {
						continue;
					}
					RecordingObj record = new RecordingObj(type, payload);
					// Adding baseTime and then subtracting it leaves offset equal to the record's
					// own time value, so every handler works in times relative to the recording
					// start.
					record.time = indexer.baseTime + time;
					long offset = record.time - indexer.baseTime;
					byte[] data = record.data;
					switch (record.type) {
						case 67:
							handleUnicodeEvent(data, offset);
							break;
						case 68:
							handleKeyNameEvent(data, offset);
							break;
						case 69:
							handleKeysymEvent(data, offset);
							break;
						case 70:
						case 71:
							handleSshEvent(data, offset);
							break;
						default:
							break;
					}
				}
			} catch (EOFException e) {
				// Text still pending at the end is the last entry
				flushLine(indexer.line.lastTime);
				writeHtmlEnd();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// End chunked transfer
		try {
			writeEnd(hos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(stream);
		}

	}
	
	// Closes the recording's stream, if there is one
	private static void close(StreamInfo stream) {
		try {
			if (stream != null) {
				stream.input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a little-endian code from the first 4 bytes; the cast keeps only the low 16 bits.
	 * Printable characters join the typed text through appendTyped. Anything else ends the pending
	 * entry and starts a new one holding only the formatted control character, which stays pending
	 * until the next flush.
	 */
	private void handleUnicodeEvent(byte[] data, long offset) throws IOException {
		int code = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
		char c = (char) code;
		if (Character.isDefined(c) && !Character.isISOControl(c)) {
			appendTyped(String.valueOf(c), offset);
			return;
		}
		flushLine(offset);
		indexer.line.text.append(KeyEventRecorder.formatControlChar(code));
		indexer.line.startTime = offset;
		indexer.line.lastTime = offset;
	}
	
	/**
	 * The payload is a 4-byte state followed by the key name in UTF-8. Only state 0 produces text,
	 * and handleKeysymEvent maps a key press to 0 for handleModifier, matching this convention.
	 */
	private void handleKeyNameEvent(byte[] data, long offset) throws IOException {
		DataView view = new DataView(data);
		int state = (int) view.readInt32();
		byte[] keyBytes = new byte[data.length - 4];
		view.readRawBytes(keyBytes);
		String key = new String(keyBytes, StandardCharsets.UTF_8);
		
		// Enter appends its formatted name and writes the entry from startTime to this offset
		// directly, so the entry always ends with the key; the next entry starts at this offset.
		if ("Enter".equalsIgnoreCase(key)) {
			if (state == 0) {
				indexer.line.text.append(KeyEventRecorder.formatKey(key, true));
				indexer.writer.writeTimedContent(indexer.line.text.toString(), indexer.line.startTime, offset, indexer.sequence++);
				indexer.line.text.setLength(0);
				indexer.line.startTime = offset;
				indexer.line.lastTime = offset;
			}
			return;
		}
		// Shift is ignored entirely, whatever its state.
		if ("Shift".equalsIgnoreCase(key) || "ShiftLeft".equalsIgnoreCase(key)
				|| "ShiftRight".equalsIgnoreCase(key)) {
			return;
		}
		if ("Control".equalsIgnoreCase(key) || "ControlLeft".equalsIgnoreCase(key)
				|| "ControlRight".equalsIgnoreCase(key)) {
			indexer.handleModifier("ctrl", state, key, offset);
			return;
		}
		if ("Alt".equalsIgnoreCase(key) || "AltLeft".equalsIgnoreCase(key)
				|| "AltRight".equalsIgnoreCase(key)) {
			indexer.handleModifier("alt", state, key, offset);
			return;
		}
		if ("Meta".equalsIgnoreCase(key) || "MetaLeft".equalsIgnoreCase(key)
				|| "MetaRight".equalsIgnoreCase(key)) {
			indexer.handleModifier("meta", state, key, offset);
			return;
		}
		// With Ctrl, Alt or Meta held, the character is appended directly, skipping the pause
		// check and the time update, so it never splits the entry.
		if (key.length() == 1 && state == 0) {
			if (isModifierHeld()) {
				indexer.line.text.append(key);
				return;
			}
			appendTyped(key, offset);
			return;
		}
		// Any other named key, on press, ends the pending entry and starts a new one holding the
		// formatted key name.
		if (state == 0) {
			flushLine(offset);
			indexer.line.text.append(KeyEventRecorder.formatKey(key, true));
			indexer.line.startTime = offset;
			indexer.line.lastTime = offset;
		}
	}
	
	/**
	 * The payload is two little-endian ints, a down flag and a keysym. Named keys are tested
	 * before the character mapping, so a keysym that KeySymbols can name is never treated as a
	 * typed character.
	 */
	private void handleKeysymEvent(byte[] data, long offset) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int down = buffer.getInt();
		int keysym = buffer.getInt();
		String name;
		
		// Return / keypad Enter
		if (keysym == 65293 || keysym == 65421) {
			// If KeySymbols has no name for the key, nothing is written and the press is dropped.
			if (down == 1 && (name = KeySymbols.getKeyName(keysym)) != null) {
				indexer.line.text.append(KeyEventRecorder.formatKey(name, true));
				indexer.writer.writeTimedContent(indexer.line.text.toString(), indexer.line.startTime, offset, indexer.sequence++);
				indexer.line.text.setLength(0);
				indexer.line.startTime = offset;
				indexer.line.lastTime = offset;
			}
			return;
		}
		// Shift keys
		if (keysym == 65505 || keysym == 65506) {
			return;
		}
		// Control keys
		if (keysym == 65507 || keysym == 65508) {
			if ((name = KeySymbols.getKeyName(keysym)) != null) {
				// A down value of 1 becomes state 0, so handleModifier sees the same press value
				// as from handleKeyNameEvent.
				indexer.handleModifier("ctrl", down == 1 ? 0 : 1, name, offset);
			}
			return;
		}
		// Alt keys
		if (keysym == 65513 || keysym == 65514) {
			if ((name = KeySymbols.getKeyName(keysym)) != null) {
				indexer.handleModifier("alt", down == 1 ? 0 : 1, name, offset);
			}
			return;
		}
		// Meta keys
		if (keysym == 65511 || keysym == 65512) {
			if ((name = KeySymbols.getKeyName(keysym)) != null) {
				indexer.handleModifier("meta", down == 1 ? 0 : 1, name, offset);
			}
			return;
		}
		// A named key on press ends the pending entry and starts a new one with its formatted
		// name; its release is ignored.
		if ((name = KeySymbols.getKeyName(keysym)) != null) {
			if (down == 1) {
				flushLine(offset);
				indexer.line.text.append(KeyEventRecorder.formatKey(name, true));
				indexer.line.startTime = offset;
				indexer.line.lastTime = offset;
			}
			return;
		}
		Integer ch;
		if ((ch = KeyEventRecorder.keysymToChar(keysym)) != null) {
			char c = (char) ch.intValue();
			if (Character.isDefined(c) && down == 1) {
				// Unlike the key-name path, lastTime advances here, so the next pause check
				// measures from this character.
				if (isModifierHeld()) {
					indexer.line.text.append(c);
					indexer.line.lastTime = offset;
				} else {
					appendTyped(String.valueOf(c), offset);
				}
			}
			return;
		}
		// A keysym with neither a name nor a character starts a new entry holding the formatted
		// numeric keysym.
		if (down == 1) {
			flushLine(offset);
			indexer.line.text.append(KeyEventRecorder.formatKeysym(keysym));
			indexer.line.startTime = offset;
			indexer.line.lastTime = offset;
		}
	}
	
	/**
	 * Payloads longer than one byte are treated as escape sequences. One starting with ESC (27)
	 * only ends the pending entry and restarts timing, and its bytes are not recorded; any other
	 * is logged and ignored. An empty payload matches no branch.
	 */
	private void handleSshEvent(byte[] data, long offset) throws IOException {
		if (data.length > 1) {
			if (data[0] == 27) {
				flushLine(offset);
				indexer.line.startTime = offset;
				indexer.line.lastTime = offset;
				return;
			}
			KeyEventRecorder.logger.warning("Unknown escaping format of recorded SSH object: \"" + data[0] + "\" (expected \"\\x1B\")");
			return;
		}
		// Single character, carriage return excluded
		if (data.length == 1 && data[0] != 13) {
			try {
				String s = new String(data, StandardCharsets.UTF_8);
				appendTyped(s, offset);
			} catch (Exception e) {
				flushLine(offset);
				indexer.line.startTime = offset;
				indexer.line.lastTime = offset;
			}
		}
	}
	
	/**
	 * True while any of the current line's three modifier flags is set.
	 */
	private boolean isModifierHeld() {
		return indexer.line.ctrlPressed || indexer.line.altPressed || indexer.line.metaPressed;
	}
	
	// Writes out the pending text, if any, as one timed entry
	private void flushLine(long endTime) throws IOException {
		// Empty text writes nothing and uses no sequence number, so the numbers stay consecutive;
		// startTime is left for the caller to reset.
		if (indexer.line.text.length() > 0) {
			indexer.writer.writeTimedContent(indexer.line.text.toString(), indexer.line.startTime, endTime, indexer.sequence++);
			indexer.line.text.setLength(0);
		}
	}
	
	// Appends typed text; a pause longer than the indexing interval starts a new entry
	private void appendTyped(String s, long time) throws IOException {
		// With interval 2000 and lastTime 1000, a key at 3500 gives a gap of 2500, so the pending
		// text is written as ending at 1000 and a new entry starts at 3500. A key at 2500 gives
		// 1500 and joins the pending text; a gap equal to the interval also joins.
		if (time - indexer.line.lastTime > indexer.interval) {
			flushLine(indexer.line.lastTime);
			indexer.line.text.append(s);
			indexer.line.startTime = time;
		} else {
			// On a fresh or just-flushed line, the first character fixes the entry's start time.
			if (indexer.line.text.length() == 0) {
				indexer.line.startTime = time;
			}
			indexer.line.text.append(s);
		}
		indexer.line.lastTime = time;
	}
	
	/**
	 * A zero-size chunk followed by an empty line ends a chunked HTTP body; doGet sends it even
	 * after read errors.
	 */
	private final static void writeEnd(HttpOutStream hos) throws IOException {
		hos.writeln("0");
		hos.writeln();
		hos.flush();
	}
	
	@Override
	public StreamInfo getInputStream(Map<String, String> parameters) {
		StreamInfo stream;
		// A configured player plugin that returns a stream takes precedence; the file lookup runs
		// only when the plugin path gives null.
		if ( (stream = getInputStreamFromPlugin(parameters)) == null) {
			stream = getInputStreamToFile(parameters);
		}
		return stream;
	}

	private StreamInfo getInputStreamFromPlugin(Map<String, String> parameters) {
		ManagerInterface mgr;
		PlayerInterface plg;
		if ( (mgr = cfg.getPluginManager()) == null || (plg = mgr.getPlayerPlugin()) == null) {
			return null;
		}
		return plg.getInputStream(parameters);
	}

	/**
	 * The name from parameter f goes through PathTool.toRelative and then inside, which refuses
	 * any result outside its root.
	 */
	private StreamInfo getInputStreamToFile(Map<String, String> parameters) {
		String fileName = parameters.get("f");
		if (fileName == null) return null;
		
		Path filePath = null;
		Config cfg = Config.getInstance();
		String pathrelative = PathTool.toRelative(fileName);
		
		if (cfg.isRecDirPlayEnabled()) {
			filePath = inside(Paths.get(cfg.getRecDir()), pathrelative);
		}
		Path wwwRoot;
		// The web root is tried only when the recording directory is disabled, refused the name,
		// or has no such file.
		if ((filePath == null || !Files.exists(filePath)) && (wwwRoot = cfg.getWWWRoot()) != null) {
			filePath = inside(wwwRoot, pathrelative);
		}

		if (filePath == null || !Files.exists(filePath)) {
			logger.severe("Invalid file to get keyboard input: " + (filePath == null ? "null" : filePath.toString()));
			return null;
		}
		
		try {
			// The returned StreamInfo holds the open input stream, which doGet closes through
			// close.
			return new StreamInfo(Files.newInputStream(filePath), fileName, Files.size(filePath));
		} catch (IOException e) {
			logger.severe("Failed to get input stream from " + filePath.toString());
			return null;
		}
	}
	
	// The path of a name under root; null when it leaves root
	private static Path inside(Path root, String name) {
		// Both paths are normalized before the prefix test, so a name of ../x under root /data
		// resolves to /x and is refused. Path.startsWith compares whole name elements, so
		// /database does not count as inside /data.
		Path r = root.toAbsolutePath().normalize(), p = r.resolve(name).normalize();
		return p.startsWith(r) ? p : null;
	}
	
	private static String escapeHtml(String s) {
		// Ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// Escapes a value placed inside a double-quoted JavaScript string
	private static String escapeJsString(String s) {
		// Backslash is replaced first, so the backslashes added before quotes are not doubled.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * The link target is escaped for the JavaScript string first and for HTML second, because the
	 * browser decodes the single-quoted attribute before running its script.
	 */
	private void writeHtmlHeader() throws IOException {
		String fileName = "playeremote.html?file=" + recordingFileName;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\n");
		sb.append("<head>\n");
		sb.append("\t\t<meta charset='UTF-8'>\n");
		sb.append("\t\t<link rel='stylesheet' href='player.css'>\n");
		sb.append("\t\t<script>\n");
		sb.append("\t\t\t\tvar openedTab = null;\n");
		sb.append("\t\t\t\tfunction openLink(url) {\n");
		sb.append("    \t\t\t\tif (!openedTab || openedTab.closed) {\n");
		sb.append("        \t\t\t\topenedTab = window.open(url, '_blank');\n");
		sb.append("    \t\t\t\t} else {\n");
		sb.append("        \t\t\t\topenedTab.location.href = url;\n");
		sb.append("        \t\t\t\topenedTab.focus();\n");
		sb.append("    \t\t\t\t}\n");
		sb.append("\t\t\t\t}\n");
		sb.append("\t\t</script>\n");
		sb.append("</head>\n");
		sb.append("<body>\n");
		sb.append("<div class=\"srt-viewer\">\n");
		sb.append("\t\t<h2 class=\"srt-title\">\n");
		sb.append("\t\t<span class=\"icon\">&#9000;</span>\n");
		sb.append("\t\tKeyboard Input Timeline for: \n");
		sb.append("\t\t<a class='file-name' href='javascript:void(0)' onclick='openLink(\"");
		sb.append(escapeHtml(escapeJsString(fileName)));
		sb.append("\t\t\")'>");
		sb.append(escapeHtml(recordingFileName));
		sb.append("\t\t</a>\n");
		sb.append("\t\t</h2>\n");

		writeString(sb.toString());
	}
	
	private void writeHtmlEnd() throws IOException{
		writeString("</div>\n</body>\n</html>");
	}
	
	/**
	 * Builds one timeline entry: its number, a timestamp link that opens the player at seekTime,
	 * and the entry text converted by Html.fromText. It is sent as its own chunk.
	 */
	public void writeHtmlSection(int seq, long seekTime, String timeStamp, String text) throws IOException {
		String htmlText = Html.fromText(text);
		
		String fileName = "playeremote.html?file=" + recordingFileName + "&seekTime=" + seekTime;
		
		StringBuilder sb = new StringBuilder();
		sb.append("  <section>\n");
		sb.append("     <div class='subtitle-number'>").append(seq).append("</div>\n");
		sb.append("\t\t<a class='timestamp' href='javascript:void(0)' onclick='openLink(\"")
			.append(escapeHtml(escapeJsString(fileName))).append("\")'>")
			.append(timeStamp).append("</a>\n");
		sb.append("    \t<article>").append(htmlText).append("</article>\n");
		sb.append("  </section>\n");
		writeString(sb.toString());
	}
	
	public void writeString(String str) throws IOException {
		// A chunk size is a hex count of bytes, not chars, so the UTF-8 length is used: "é" is one
		// char but two bytes, giving size 2. An empty string is refused because a size of 0 would
		// end the body.
		int len = str.getBytes(StandardCharsets.UTF_8).length;
		if (len == 0) throw new IOException("length:0");
		hos.writeln(Integer.toHexString(len));
		hos.writeln(str);
		// Flushing each chunk sends every section to the client as soon as it is built.
		hos.flush();
	}

}
