/*
 * Builds HTTP/1.1 replies on an HttpOutStream, each ending its header with Connection: close. The
 * two toStream methods answer 404 through sendStatus when there is nothing to send. The path
 * variant maps the file's extension through a fixed type table, formats the modification time as
 * an HTTP date for Last-Modified and the 304 check, and streams the file after the header; the
 * byte variant sends a text body. The constants ending in _LN are whole lines with CRLF and are
 * written with write, while built lines go through writeln.
 */
package com.privitra.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Status texts, header lines and the sending of files for HTTP replies.
 */
public class Response {
	private static final Logger logger = Logger.getLogger(Response.class.getName());

	public static final Map<Integer, String> STATUS_TBL = new HashMap<Integer, String>();
	static {
		STATUS_TBL.put(200, "OK");
		STATUS_TBL.put(302, "Found");
		STATUS_TBL.put(304, "Not Modified");
		STATUS_TBL.put(400, "Bad Request");
		STATUS_TBL.put(401, "Unauthorized");
		STATUS_TBL.put(403, "Forbidden");
		STATUS_TBL.put(404, "Not Found");
		STATUS_TBL.put(405, "Method Not Allowed");
		STATUS_TBL.put(500, "Internal Server Error");
		STATUS_TBL.put(501, "Not Implemented");
	}

	public static final String ACCESS_ORIGINON_LN = "Access-Control-Allow-Origin: *\r\n";
	public static final String CACHE_CONTROL_LN = "Cache-Control: no-cache, no-store, must-revalidate\r\n";
	public static final String HTTP1_1 = "HTTP/1.1 ";
	public static final String HTTP_OK_LN = "200 OK\r\n";
	/** Ranges are not served. */
	public static final String ACCEPT_RANGE_LN = "Accept-Ranges: none\r\n";
	public static final String CONTENT_LENGTH = "Content-Length: ";
	public static final String CONTENT_TYPE = "Content-Type: ";
	public static final String CHARSET_UTF8_LN = "; charset=UTF-8\r\n";
	public static final String CONTENT_DISPOS = "Content-Disposition: attachment; filename=\"";
	public static final String QUOTE_LN = "\"\r\n";
	public static final String CONNECTION_COLSE_LN = "Connection: close\r\n";
	/** The request's cookie, echoed as information only (no Set-Cookie, so its attributes stay). */
	public static final String COOKIE = "Cookie: ";

	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		// Flat pairs of lower-case extension and type; the loop steps by two, so the array must
		// have even length.
		String[] t = { "html", "text/html", "htm", "text/html", "css", "text/css", "js", "text/javascript",
				"json", "application/json", "txt", "text/plain", "xml", "text/xml", "png", "image/png",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "svg", "image/svg+xml",
				"ico", "image/x-icon", "pdf", "application/pdf", "wasm", "application/wasm",
				"woff", "font/woff", "woff2", "font/woff2", "mp4", "video/mp4" };
		for (int i = 0; i < t.length; i += 2) {
			TYPES.put(t[i], t[i + 1]);
		}
	}

	/**
	 * Header lines added to every reply; none by default.
	 */
	public static String getExtraHeaders() {
		// Returning null means the extra-header step in toStream writes nothing.
		return null;
	}

	public static String getContentType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Uses the text after the last dot, lower-cased: "INDEX.HTML" gives text/html, "a.tar.gz"
		// looks up "gz" and falls back to octet-stream, as does a name without a dot.
		String type = dot < 0 ? null : TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type == null ? "application/octet-stream" : type;
	}

	private static String httpDate(long time) {
		// SimpleDateFormat keeps mutable state, so each call builds its own; Locale.US keeps day
		// and month names in English.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/**
	 * Sends a file with its content type. A null path or a missing file answers 404 and returns
	 * false. With cache, Last-Modified is sent and a matching If-Modified-Since answers 304;
	 * without it the client is told not to cache.
	 */
	public static boolean toStream(Path path, HttpOutStream out, boolean headOnly, RequestHeader header,
			boolean attachment, boolean cache, boolean https) throws IOException {
		// Directories and unreadable files also get 404.
		if (path == null || !Files.isRegularFile(path) || !Files.isReadable(path)) {
			sendStatus(out, 404, "Not Found");
			return false;
		}
		// The format has whole seconds, so times differing only in milliseconds give the same
		// string.
		String lastModified = httpDate(Files.getLastModifiedTime(path).toMillis());
		// Only an exact string match answers 304; any other date or format falls through to a full
		// 200 reply.
		if (cache && header != null && lastModified.equals(header.getIfModifiedSince())) {
			out.writeln("HTTP/1.1 304 Not Modified");
			out.writeln("Connection: close");
			out.writeln();
			out.flush();
			return true;
		}
		long length = Files.size(path);
		String name = path.getFileName().toString();
		out.writeln("HTTP/1.1 200 OK");
		out.writeln("Content-Type: " + getContentType(name));
		out.writeln("Content-Length: " + length);
		out.writeln("Connection: close");
		if (cache) {
			out.writeln("Last-Modified: " + lastModified);
			out.writeln("Cache-Control: max-age=3600");
		} else {
			// The constant already ends in CRLF, so it is written with write, not writeln.
			out.write(CACHE_CONTROL_LN);
		}
		if (attachment) {
			// The name is percent-encoded, a space becoming %20.
			out.writeln("Content-Disposition: attachment; filename=\"" + HttpTool.encode(name) + "\"");
		}
		out.write(ACCESS_ORIGINON_LN);
		if (getExtraHeaders() != null) {
			out.write(getExtraHeaders());
		}
		// The blank line ends the header; with headOnly the reply stops here, still stating the
		// file's length.
		out.writeln();
		if (!headOnly) {
			try (InputStream in = Files.newInputStream(path)) {
				// The file bytes go straight to the underlying output before the final flush.
				in.transferTo(out.getOutput());
			}
		}
		out.flush();
		return true;
	}

	/**
	 * Sends data as UTF-8 text; null data answers 404.
	 */
	public static boolean toStream(byte[] data, HttpOutStream out, boolean headOnly, RequestHeader header, boolean cache)
			throws IOException {
		if (data == null) {
			sendStatus(out, 404, "Not Found");
			return false;
		}
		out.writeln("HTTP/1.1 200 OK");
		out.writeln("Content-Type: text/plain; charset=UTF-8");
		out.writeln("Content-Length: " + data.length);
		out.writeln("Connection: close");
		// With cache set, no cache header at all is sent.
		if (!cache) {
			out.write(CACHE_CONTROL_LN);
		}
		out.write(ACCESS_ORIGINON_LN);
		out.writeln();
		if (!headOnly) {
			out.write(data);
		}
		out.flush();
		return true;
	}

	private static void sendStatus(HttpOutStream out, int status, String text) throws IOException {
		// The body is the given text; the status line takes its reason phrase from STATUS_TBL.
		byte[] body = text.getBytes("UTF-8");
		out.writeln("HTTP/1.1 " + status + " " + STATUS_TBL.get(status));
		out.writeln("Content-Type: text/plain; charset=UTF-8");
		out.writeln("Content-Length: " + body.length);
		out.writeln("Connection: close");
		out.writeln();
		out.write(body);
		out.flush();
		logger.fine(status + " " + text);
	}
}
