/*
 * Parses an HTTP request or response head from a byte stream and lets callers read, add, replace
 * and remove header fields in place. The inner Fields list holds Field objects that are only
 * offsets into one shared ByteArrayBuffer, so the raw bytes and the parsed view are the same data.
 * Removing a field deletes its bytes and shifts the offsets of every later field. Parsing reads
 * the first line into method, path and version, or into version, status and message. It then
 * discards that line and reads header lines until a blank line or end of stream. Helpers derive
 * the client address from forwarding headers, pick out one cookie, and build Set-Cookie values.
 */
package com.privitra.protocol;

import com.privitra.AttackException;
import com.privitra.http.HttpTool;
import com.privitra.tools.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HttpHeader implements GetValue {
	/**
	 * Upper bound on the buffer position while reading, and reaching it throws AttackException.
	 * The buffer is reset only after the first line, so this caps the first line alone and then
	 * all header lines together.
	 */
	public static int MAX_SIZE_HEADER = 8192;
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";
	public static final String HEADER_CONTENT_SECURITY_POLICY = "Content-Security-Policy";
	public static final String HEADER_CONNECTION = "Connection";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_COOKIE = "Cookie";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_HOST = "Host";
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HEADER_LOCATION = "Location";
	public static final String HEADER_ORIGIN = "Origin";
	public static final String HEADER_REFERER = "Referer";
	public static final String HEADER_SET_COOKIE = "Set-Cookie";
	public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String HEADER_UPGRADE = "Upgrade";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";

	public static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
	public static final String HEADER_X_MS_PROXY = "X-MS-Proxy";
	public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final String HEADER_PARAM_SERVER = "gw_server";
	public static final String HEADER_PARAM_PORT = "gw_port";
	public static final String HEADER_PARAM_SYMLINK = "gw_symlink";
	public static final String HEADER_PARAM_USER = "gw_user";
	public static final String HEADER_PARAM_PWD = "gw_pwd";
	public static final String HEADER_PARAM_WRK_VER = "gw_wrk_ver";
	public static final String HEADER_PARAM_LOCAL_BIND_ADDRESS = "gw_local_bind";
	public static final String ENCODING_IDENTITY = "identity";
	public static final String ENCODING_CHUNKED = "chunked";
	/**
	 * Owns the shared byte buffer and the ordered field list; every header read or edit goes
	 * through it.
	 */
	private Fields fields = new Fields();

	/**
	 * Held as int so they compare directly with the values InputStream.read returns.
	 */
	private static final int SEPERATOR = ':';
	private static final int RETURN = '\r';
	private static final int LINE_FEED = '\n';

	private String method;
	private String path;
	private String version;
	private String statusMsg;
	private int status;
	private boolean request;
	private String sourceIp;
	private int sourcePort;
	private String protocol;

	public HttpHeader() {
	}

	/**
	 * Returns early, with method, status and request unset and no fields, when the first line is
	 * blank, the stream ends before it, or it has fewer than two spaces. A header line ended by
	 * end of stream rather than CRLF is dropped, a bare LF throws IOException, and a non-numeric
	 * response status throws NumberFormatException.
	 */
	public HttpHeader(InputStream is, boolean request) throws IOException,
			AttackException {
		Field header = null;

		if ((header = this.fields.readField(is)) == null) {
			return;
		}
		if (!this.parseFirstLine(header.getString(), request)) {
			return;
		}
		this.request = request;
		// Drops the first line's bytes, so the buffer and getBytes hold only header lines and the
		// terminating blank line.
		this.fields.reset();
		while ((header = this.fields.readField(is)) != null) {
			this.fields.add(header);
		}
	}

	/**
	 * Each line in the string must end with CRLF to be kept; a final line without one is dropped.
	 */
	public HttpHeader(String line, boolean request) throws IOException,
			AttackException {
		this(new ByteArrayInputStream(StringUtil.toAsciiBytes(line)), request);
	}

	/**
	 * Returns the value of the first field whose key matches, or null when there is none or its
	 * value is empty.
	 */
	public String getHeader(String key) {
		Field field = null;
		if ((field = this.fields.find(key)) != null) {
			return field.getValueStr();
		}
		return null;
	}

	public List<Entry> getHeaders(String key) {
		return this.fields.findAll(key);
	}

	/**
	 * Removes only the first field with this key, then appends the new field after all others, so
	 * further duplicates stay.
	 */
	public void setHeader(String key, String text) {
		this.fields.remove(key);
		this.addHeader(key, text);
	}

	public void addHeader(String key, String text) {
		this.fields.add(key, text);
	}

	public void addHeader(String text) {
		this.fields.add(text);
	}

	public void removeHeader(String key) {
		this.fields.remove(key);
	}

	/**
	 * The index is a position in the field list, as reported in Entry.index.
	 */
	public void removeHeader(int index) {
		this.fields.remove(index);
	}

	public String getSourceIp() {
		return this.sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public int getSourcePort() {
		return this.sourcePort;
	}

	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Splits on the first two spaces, and everything after the second space is the third part.
	 * "HTTP/1.1 404 Not Found" gives version HTTP/1.1, status 404 and message "Not Found". For a
	 * request, "get /a/../b HTTP/1.1" gives method GET and path /a/b.
	 */
	private boolean parseFirstLine(String line, boolean isRequest) {
		int s1, s2;
		if ((s1 = line.indexOf(' ')) == -1) {
			return false;
		}
		String key = line.substring(0, s1);

		if ((s2 = line.indexOf(' ', s1 + 1)) == -1) {
			return false;
		}

		String text = line.substring(s1 + 1, s2);
		String version = line.substring(s2 + 1);
		if (isRequest) {
			this.method = key.toUpperCase();
			this.path = normalizePath(text);
			this.version = version;
		} else {
			this.version = key.toUpperCase();
			this.status = Integer.parseInt(text);
			this.statusMsg = version;
		}
		return true;
	}

	/**
	 * Repeats the replacement because removing one "../" can join new ones: "....//" becomes "../"
	 * and then the empty string.
	 */
	private final String normalizePath(String path) {
		while (path.indexOf("../") != -1) {
			path = path.replace("../", "");
		}
		return path;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMethod() {
		return this.method;
	}

	public String getPath() {
		return this.path;
	}

	public String getVersion() {
		return this.version;
	}

	public String getStatusMsg() {
		return this.statusMsg;
	}

	public boolean isRequest() {
		return this.request;
	}

	public int getHeaderSize() {
		return this.fields.size();
	}

	/**
	 * Field offsets stay valid only while the list order matches the byte order in buf, which add
	 * and remove keep.
	 */
	class Fields {
		private List<Field> fields = new ArrayList<Field>();
		private ByteArrayBuffer buf = new ByteArrayBuffer(1024);

		private Fields() {
		}

		int indexOf(String key) {

			if (key != null) {
				for (int i = 0, len = this.fields.size(); i < len; i++) {
					Field field = this.fields.get(i);
					if (field.isKey(key)) {
						return i;
					}
				}
			}
			return -1;
		}

		public void add(String key, String text) {
			this.add(key + ": " + text);
		}

		/**
		 * Writes text plus CRLF CRLF starting two bytes before the current end, overwriting the
		 * previous blank line, so the buffer always ends with one blank line. Example: after "A:
		 * 1\r\n\r\n" (position 8), add("B: 2") starts at 6, ends at 14, and records the field as 6
		 * to 12 with its separator at 7. A colon at offset 0 of text, or no colon when begin is
		 * above 0, gives a separator the Field constructor rejects.
		 */
		public void add(String text) {
			byte[] line = StringUtil.toAsciiBytes(text + "\r\n\r\n");
			int begin;
			if ((begin = buf.getPosition() - 2) < 0) {
				begin = 0;
			}
			this.buf.setPosition(begin);
			this.buf.addByets(line);
			this.fields.add(new Field(buf, begin, buf.getPosition() - 2,
					begin + text.indexOf(SEPERATOR)));

		}

		public void add(Field field) {
			this.fields.add(field);
		}

		/**
		 * Deletes the field's bytes from the buffer, then shifts every later field back by the
		 * removed length so their offsets point at the same text again.
		 */
		public void remove(int index) {
			Field field = this.get(index);
			int len = field.length();
			field.remove();
			this.fields.remove(index);
			for (int i = index, c = fields.size(); i < c; i++) {
				field = this.fields.get(i);
				field.movePos(-len);
			}
		}

		public void remove(String key) {
			int index;
			if ((index = this.indexOf(key)) == -1) {
				return;
			}
			remove(index);
		}

		Field find(String key) {
			int pos;
			if ((pos = this.indexOf(key)) != -1) {
				return fields.get(pos);
			}
			return null;
		}

		/**
		 * Each Entry's index is the field's list position now, and it no longer matches after any
		 * removal.
		 */
		List<Entry> findAll(String key) {
			List<Entry> r = new ArrayList<Entry>();
			for (int i = 0, len = this.fields.size(); i < len; i++) {
				Field field = this.fields.get(i);
				if (field.isKey(key)) {
					r.add(new Entry(field.getKey(), field.getValueStr(), i));
				}
			}
			return r;
		}

		int size() {
			return this.fields.size();
		}

		Field get(int pos) {
			return this.fields.get(pos);
		}

		/**
		 * Reads one line byte by byte into buf and returns a Field spanning it including its CRLF,
		 * or null for a blank line or end of stream. The blank line's CRLF is still stored in buf.
		 * A colon at the line's first byte is passed over in favour of the next one. With no
		 * colon, the Field constructor treats the whole line as key.
		 */
		Field readField(InputStream is) throws IOException, AttackException {
			int last = 0;
			int sepIndex = -1;
			int begin = buf.getPosition();
			while (this.buf.getPosition() < MAX_SIZE_HEADER) {
				if ((last = is.read()) == -1) {
					return null;
				}
				buf.add((byte) last);
				if (last == LINE_FEED) {
					int end = buf.getPosition();
					// Lines must end in CRLF; a bare LF fails the whole parse.
					if (buf.get(end - 2) != RETURN) {
						throw new IOException("Line feed expected");
					}
					if (end - 2 > begin) { // non-empty line
						return new Field(buf, begin, end, sepIndex);
					}
					return null;
				}
				// only the first colon after the key start separates key and value
				if (last == SEPERATOR && sepIndex < begin + 1) {
					sepIndex = buf.getPosition() - 1;
				}
			}
			throw new AttackException("Header fileds limit:" + MAX_SIZE_HEADER);
		}

		void reset() {
			this.fields.clear();
			this.buf.reset();
		}

		public byte[] getBytes() {
			return buf.getBytes();
		}
	}

	/**
	 * Offsets into the shared buffer: begin is the line's first byte, end is just past its CRLF,
	 * and sepIdx is the colon. The key therefore runs from begin to sepIdx and the value from
	 * sepIdx+1 to end-2.
	 */
	class Field {
		int begin;
		int end;
		int sepIdx;
		ByteArrayBuffer buffer;

		Field(ByteArrayBuffer buf, int begin, int end, int sepIdx) {
			// With no colon, the key runs up to the CRLF and the value is empty.
			if (sepIdx == -1) {
				sepIdx = end - 2;
			}
			// The accepted range is begin < sepIdx <= end; anything else throws RuntimeException.
			if (sepIdx <= begin || sepIdx > end) {
				throw new RuntimeException("SepIndex:" + sepIdx + " begin:"
						+ begin + " end:" + end);
			}
			this.buffer = buf;
			this.begin = begin;
			this.end = end;
			this.sepIdx = sepIdx;
		}

		boolean isKey(String key) {
			return buffer.equalsAsciiIgnoreCase(key, begin, sepIdx, false);
		}

		String getKey() {
			byte[] bytes = this.buffer.getBytes(begin, sepIdx, true);
			return StringUtil.fromAsciiBytes(bytes, 0, bytes.length);
		}

		byte[] getValue() {
			// Null when nothing lies between the colon and the CRLF, as for "Accept:\r\n" where
			// sepIdx is 6 and end-2 is 7.
			if (this.end - 2 > this.sepIdx + 1) {
				return this.buffer.getBytes(this.sepIdx + 1, this.end - 2, true);
			}
			return null;
		}

		String getValueStr() {
			byte[] bytes;
			if ((bytes = this.getValue()) != null) {
				return StringUtil.fromAsciiBytes(bytes, 0, bytes.length);
			}
			return null;
		}

		byte[] getBytes() {
			return buffer.getBytes(begin, end, false);
		}

		String getString() {
			byte[] bytes;
			return StringUtil.fromAsciiBytes(bytes = buffer.getBytes(begin, end
					- 2, false), 0, bytes.length);
		}

		void remove() {
			this.buffer.delete(this.begin, this.end);
		}

		int length() {
			return this.end - this.begin;
		}

		void movePos(int add) {
			this.begin += add;
			this.end += add;
			this.sepIdx += add;
		}
	}

	/**
	 * Formats each field as key, ": " and value rather than copying the raw lines, with one CRLF
	 * per line and no closing blank line, so spacing can differ from the input.
	 */
	@Override
	public String toString() {
		StringBuilder r = new StringBuilder();
		if (request) {
			r.append(method);
			r.append(" ");
			r.append(path);
			r.append(" ");
			r.append(version);
			r.append("\r\n");
		} else {
			r.append(version);
			r.append(" ");
			r.append(status);
			r.append(" ");
			r.append(statusMsg);
			r.append("\r\n");
		}
		for (int i = 0, len = this.fields.size(); i < len; i++) {
			Field field = this.fields.get(i);
			r.append(field.getKey());
			r.append(": ");
			r.append(field.getValueStr());
			r.append("\r\n");
		}
		return r.toString();
	}

	private String getRealIPWithPort() {
		String v, f;
		String[] splits;
		if ((v = this.getHeader(HEADER_X_FORWARDED_FOR)) != null) {
			if ((splits = v.split(",")).length > 0)
				v = splits[0].trim();
		}
		/* RFC 7239 format: Forwarded: for=192.0.2.60 */
		if (v == null && (f = this.getHeader("Forwarded")) != null) {
			for (String value : f.split(";")) {
				value = value.trim();
				if (value.toLowerCase().startsWith("for=")) {
					v = value.substring(4).trim();
					if (v.startsWith("\"") && v.endsWith("\""))
						v = v.substring(1, v.length() - 1);
					break;
				}
			}
		}
		if (v == null && (v = this.getHeader("X-Real-IP")) != null)
			v = v.trim();
		if (v == null)
			v = this.sourceIp;
		return v;
	}

	// The colon before the port of "host:port" or "[v6]:port"; -1 for none, as in a bare IPv6 address
	private static int portIndex(String v) {
		// Example: "[2001:db8::1]:443" gives 13, since the last colon follows ']'; "2001:db8::1"
		// gives -1, since that colon is not the only one. The check pos > 0 also excludes a
		// leading colon.
		int pos = v == null ? -1 : v.lastIndexOf(':');
		return pos > 0 && (v.indexOf(':') == pos || v.charAt(pos - 1) == ']') ? pos : -1;
	}

	/**
	 * Strips the port, then the IPv6 brackets: "[2001:db8::1]:443" becomes "2001:db8::1". The
	 * result is null only when no header applies and sourceIp is null.
	 */
	public String getRealIP() {
		String v = getRealIPWithPort();
		int pos;
		if ((pos = portIndex(v)) > 0)
			v = v.substring(0, pos);
		if (v != null && v.startsWith("[") && v.endsWith("]"))
			v = v.substring(1, v.length() - 1);
		return v;
	}

	public int getRealPort() {
		String address = getRealIPWithPort();
        int portPos = portIndex(address);
		if (portPos > 0) {
			try {
				return Integer.parseInt(address.substring(portPos + 1));
			} catch (NumberFormatException e) {
			}
		}
		return this.sourcePort;
	}

	/**
	 * Sets X-Real-IP and X-Forwarded-For to the socket address alone, not appended to any existing
	 * chain. Each setHeader call removes only the first existing field of that name.
	 */
	public void addForwardHeaders(String proto) {
		this.setHeader("X-Real-IP", this.sourceIp);
		this.setHeader("X-Forwarded-For", this.sourceIp);
		this.setHeader("X-Forwarded-Proto", proto);
	}

	public boolean isUpgrade() {
		if (this.getHeader(HEADER_UPGRADE) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Lower-cases before comparing, so "WebSocket" also counts.
	 */
	public boolean isWebSocketUpgrade() {
		String upgrade;
		if ((upgrade = this.getHeader(HEADER_UPGRADE)) == null) {
			return false;
		}
		return upgrade.toLowerCase().equals("websocket");
	}

	/**
	 * Raw buffer bytes: after stream parsing these are the header lines and the blank line,
	 * without the first line.
	 */
	public byte[] getBytes() {
		return fields.getBytes();
	}

	public String getHost() {
		return this.getHeader(HEADER_HOST);
	}

	public String getCookie() {
		return this.getHeader("Cookie");
	}

	public String getIfModifiedSince() {
		return this.getHeader("If-Modified-Since");
	}

	public String getLocalBindAddr() {
		return this.getHeader(HEADER_PARAM_LOCAL_BIND_ADDRESS);
	}

	/**
	 * Raw value bytes of the first matching field, from after the colon up to the CRLF; null when
	 * the field is absent or its value is empty.
	 */
	@Override
	public byte[] getBytes(String key) {
		Field field;
		if ((field = this.fields.find(key)) != null) {
			return field.getValue();
		}
		return null;
	}

	/**
	 * Whole line of the first matching field, with the key and the CRLF included.
	 */
	public byte[] getLineBytes(String key) {
		Field field;
		if ((field = this.fields.find(key)) != null) {
			return field.getBytes();
		}
		return null;
	}

	/**
	 * Needs a whole-name match. For "xid=1; id=2" and key "id", the hit at 1 follows 'x' and is
	 * skipped, while the one at 7 follows a space, so "2" is returned. The value runs to the next
	 * ';' or to the end.
	 */
	public String getCookie(String key) {
		String cookie;
		if ((cookie = this.getCookie()) != null) {
			key = key + "=";
			int pos = -1;
			// only a whole name: at the start or after "; "
			do {
				pos = cookie.indexOf(key, pos + 1);
			} while (pos > 0 && " ;".indexOf(cookie.charAt(pos - 1)) == -1);
			if (pos != -1) {
				pos += key.length();
				int end = cookie.indexOf(';', pos);
				if (end == -1) {
					end = cookie.length();
				}
				return cookie.substring(pos, end);
			}
		}
		return null;
	}

	/**
	 * Snapshot of one field from findAll; index is the list position at the moment of the call.
	 */
	public class Entry {
		public String key;
		public String value;
		public int index;

		Entry(String key, String value, int index) {
			this.key = key;
			this.value = value;
			this.index = index;
		}
	}

	public static String createCookie(String name, String value, String domain,
			String path, long maxAge, boolean secure, boolean httponly) {

		return createCookie(name, value, domain, path, maxAge, secure, httponly,
				null);
	}

	/**
	 * Builds a Set-Cookie value: name=encoded value, then Domain, Expires, Path, Secure, HttpOnly
	 * and SameSite as given. A maxAge of 3600 sets Expires one hour from now in GMT, and a
	 * negative maxAge omits Expires. A null path becomes "/".
	 */
	public static String createCookie(String name, String value, String domain,
			String path, long maxAge, boolean secure, boolean httponly,
			String sameSite) {
		Date expires = null;
		StringBuilder buf = new StringBuilder();
		buf.append(name + "=" + HttpTool.encode(value));

		if (domain != null)
			buf.append("; Domain=" + domain);

		if (maxAge >= 0) {
			expires = new Date();
			expires.setTime(expires.getTime() + maxAge * 1000);

			DateFormat format = new SimpleDateFormat(
					"dd MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			buf.append("; Expires=" + format.format(expires));
		}
		if (path == null) {
			path = "/";
		}
		if (path != null)
			buf.append("; Path=" + path);

		// SameSite=None is dropped when the cookie is not Secure.
		if (secure)
			buf.append("; Secure");
		else if ("None".equals(sameSite))
			sameSite = null;

		if (httponly)
			buf.append("; HttpOnly");
		if (sameSite != null)
			buf.append("; SameSite=" + sameSite);
		return buf.toString();
	}
}
