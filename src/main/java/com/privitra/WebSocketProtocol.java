/*
 * Carries a WebSocket session after the HTTP Upgrade request. handleRequest checks the handshake
 * headers, picks a handler by the first path segment and answers 101. It then gives the handler
 * the request header, the Output, and the query parameters plus the client address. readLoop
 * decodes masked client frames, joins fragments into whole messages and dispatches them until a
 * close, a protocol error or the end of input. Once processHandShake is reached, exit() runs
 * whatever the outcome. The Output's closed flag is shared by the reading thread, the senders and
 * stop(), and it ends both reading and sending.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AbstractHandler;
import com.privitra.websocket.handler.HandlerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The server side of a WebSocket session (RFC 6455). The first path segment names the handler
 * (see HandlerManager); the query parameters and the client address reach its processHandShake,
 * then each message its onText or onBinaryReceived, and exit() at the end.
 */
public class WebSocketProtocol extends ProtocolHandler {
	/**
	 * The fixed value RFC 6455 appends to the client key before hashing it for
	 * Sec-WebSocket-Accept.
	 */
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Frame opcodes of RFC 6455; readLoop refuses 3 to 7 and anything above 10.
	 */
	private static final int OP_CONTINUATION = 0, OP_TEXT = 1, OP_BINARY = 2, OP_CLOSE = 8, OP_PING = 9, OP_PONG = 10;
	/** The largest message accepted from a client; a larger one ends the session with 1009. */
	private static final long MAX_MESSAGE = 64L * 1024 * 1024;

	/**
	 * Set only after the 101 answer is sent, so a stop() before then sends nothing; volatile so a
	 * stop() from another thread sees it.
	 */
	private volatile Output output;

	public WebSocketProtocol(BufferedInputStream inputStream, BufferedOutputStream outputStream) {
		super(inputStream, outputStream);
	}

	@Override
	public void handleRequest() {
		String path = requestHeader.getPath();
		String key = requestHeader.getHeader("Sec-WebSocket-Key");
		// Only version 13 is served, and the key must decode to 16 bytes; either failure answers
		// 400 before any handler is made.
		if (!"13".equals(trim(requestHeader.getHeader("Sec-WebSocket-Version"))) || !isValidKey(key)) {
			logger.warning("Bad WebSocket handshake for " + AbstractHandler.maskURLPwd(path) + " from " + clientIp);
			HttpResponse.sendText(new HttpOutStream(outputStream), "Bad Request", 400);
			return;
		}
		// The handler name is the first path segment without the query: "/rdp/x?user=a" gives
		// "rdp".
		int q = path.indexOf('?');
		String name = q < 0 ? path : path.substring(0, q);
		name = name.startsWith("/") ? name.substring(1) : name;
		int slash = name.indexOf('/');
		name = slash < 0 ? name : name.substring(0, slash);
		AbstractHandler handler = null;
		// A handler that fails to be created is logged and answered like an unknown name, with
		// 404.
		try {
			handler = HandlerManager.getHandlerByName(name);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot create WebSocket handler " + name, e);
		}
		if (handler == null) {
			logger.warning("No WebSocket handler for " + AbstractHandler.maskURLPwd(path) + " from " + clientIp);
			HttpResponse.sendText(new HttpOutStream(outputStream), "Not Found", 404);
			return;
		}

		try {
			StringBuilder sb = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n")
					.append("Connection: Upgrade\r\nSec-WebSocket-Accept: ").append(accept(key.trim())).append("\r\n");
			String proto = requestHeader.getHeader("Sec-WebSocket-Protocol");
			if (proto != null && !proto.trim().isEmpty()) {
				// Only the first offered subprotocol is echoed: "a, b" answers "a".
				sb.append("Sec-WebSocket-Protocol: ").append(proto.split(",")[0].trim()).append("\r\n");
			}
			// The header is written and flushed before any frame, since frames may follow only the
			// 101 answer.
			outputStream.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			outputStream.flush();
		} catch (IOException e) {
			logger.log(Level.FINE, e.getMessage(), e);
			return;
		}

		Output out = new Output();
		output = out;
		handler.header = requestHeader;
		handler.out = out;
		// The client address is put in after the query is parsed, so a query parameter named __ip
		// cannot replace it.
		Map<String, String> properties = parseQuery(q < 0 ? null : path.substring(q + 1));
		properties.put("__ip", clientIp);
		handler.properties = properties;
		// An IOException from here marks the Output closed, so later sends by the handler throw
		// instead of writing.
		try {
			try {
				handler.processHandShake(requestHeader.getMethod(), properties);
			} catch (Exception e) {
				fail(name, e, out);
				return;
			}
			readLoop(name, handler, out);
		} catch (IOException e) {
			out.closed = true;
			logger.log(Level.FINE, e.getMessage(), e);
		} finally {
			try {
				handler.exit();
			} catch (Throwable t) {
				logger.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * Logs a handler's exception and ends the session with status 1011; a ClientException's
	 * message is the close reason.
	 */
	private static void fail(String name, Exception e, Output out) {
		logger.log(Level.WARNING, "WebSocket handler " + name + " failed", e);
		out.closeQuietly(1011, e instanceof ClientException ? e.getMessage() : null);
	}

	/**
	 * Reads client frames and dispatches whole messages until the session is closed or the input ends.
	 */
	private void readLoop(String name, AbstractHandler handler, Output out) throws IOException {
		DataInputStream in = new DataInputStream(socket);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int messageType = -1;
		// stop() or fail() may set the flag; it is checked only between frames, so a frame already
		// being read is finished first.
		while (!out.closed) {
			int b0 = in.read();
			if (b0 < 0) {
				out.closed = true;
				return;
			}
			// A stream that ends inside a frame throws EOFException, which ends the session
			// through handleRequest's IOException path.
			int b1 = in.readUnsignedByte();
			int opcode = b0 & 0x0F;
			boolean fin = (b0 & 0x80) != 0;
			long len = b1 & 0x7F;
			// 126 and 127 select a 16-bit or 64-bit length; a 64-bit value with its top bit set
			// reads as negative and is refused below with 1009.
			len = len == 126 ? in.readUnsignedShort() : len == 127 ? in.readLong() : len;
			boolean control = opcode >= OP_CLOSE;
			// Refused with 1002: an unmasked frame, reserved bits set, a fragmented or
			// over-125-byte control frame, opcodes 3 to 7 or above 10, a continuation with no
			// message open, or a new text or binary frame while one is open.
			if ((b1 & 0x80) == 0 || (b0 & 0x70) != 0 || (control && (!fin || len > 125))
					|| (opcode > OP_BINARY && opcode < OP_CLOSE) || opcode > OP_PONG
					|| (!control && (opcode == OP_CONTINUATION) == (messageType < 0))) {
				out.closeQuietly(1002, null);
				return;
			}
			// The running total caps the whole message at 64 MiB, which also keeps the int cast
			// below in range.
			if (len < 0 || message.size() + len > MAX_MESSAGE) {
				out.closeQuietly(1009, null);
				return;
			}
			byte[] mask = new byte[4];
			in.readFully(mask);
			byte[] payload = new byte[(int) len];
			in.readFully(payload);
			// Each byte is XORed with the mask byte at its position modulo 4.
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i & 3];
			}
			if (opcode == OP_CLOSE) {
				// The client's status is echoed, e.g. payload 03 E8 gives 1000; a close with fewer
				// than two bytes is answered with an empty close.
				out.closeQuietly(payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : -1, null);
				return;
			} else if (opcode == OP_PING) {
				out.sendFrame(OP_PONG, payload, 0, payload.length);
			} else if (!control) {
				// Only the first frame sets the type, so a fragmented text message is decoded as
				// UTF-8 once it is whole.
				if (opcode != OP_CONTINUATION) {
					messageType = opcode;
				}
				message.write(payload, 0, payload.length);
				if (fin) {
					byte[] data = message.toByteArray();
					message.reset();
					int type = messageType;
					messageType = -1;
					try {
						if (type == OP_TEXT) {
							handler.onText(new String(data, StandardCharsets.UTF_8));
						} else {
							handler.onBinaryReceived(data);
						}
					} catch (Exception e) {
						fail(name, e, out);
						return;
					}
				}
			}
		}
	}

	/**
	 * Ends the session with a close frame (1001, going away) if it was upgraded.
	 */
	@Override
	public void stop() {
		Output out = output;
		if (out != null) {
			out.closeQuietly(1001, null);
		}
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static boolean isValidKey(String key) {
		try {
			// Bad Base64 throws IllegalArgumentException, which answers false.
			return key != null && Base64.getDecoder().decode(key.trim()).length == 16;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The Sec-WebSocket-Accept value for a client key.
	 */
	static String accept(String key) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			return Base64.getEncoder().encodeToString(sha1.digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The decoded parameters of a query string, in their order.
	 */
	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null) {
			return map;
		}
		// Empty pairs are skipped and a pair without = maps to "": "a&b=1" gives a="" and b="1"; a
		// repeated name keeps its first position but its last value.
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			// A malformed escape such as "%zz" leaves the text undecoded instead of failing the
			// handshake.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Writes unmasked server frames, one at a time, each flushed.
	 */
	private class Output implements OutputInterface {
		/**
		 * Set once by closeFrame or on a read failure and never cleared; volatile because the
		 * reading thread and the senders check it.
		 */
		volatile boolean closed;

		@Override
		public boolean supportBinary() {
			return true;
		}

		@Override
		public void send(String text) throws IOException {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			sendFrame(OP_TEXT, data, 0, data.length);
		}

		@Override
		public void send(byte[] data, int offset, int length) throws IOException {
			sendFrame(OP_BINARY, data, offset, length);
		}

		/**
		 * Synchronized with closeFrame, so frames from several senders never interleave and
		 * nothing is sent after the close frame.
		 */
		synchronized void sendFrame(int opcode, byte[] data, int offset, int length) throws IOException {
			if (closed) {
				throw new IOException("WebSocket is closed");
			}
			writeFrame(opcode, data, offset, length);
		}

		/**
		 * Sends a close frame with status 1000 + code, once.
		 */
		@Override
		public void close(int code, String reason) throws IOException {
			// The code is an offset: 0 sends 1000, 11 sends 1011.
			closeFrame(1000 + code, reason);
		}

		void closeQuietly(int status, String reason) {
			try {
				closeFrame(status, reason);
			} catch (IOException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}

		/**
		 * Sends a close frame (no status if status is negative) unless one was sent.
		 */
		private synchronized void closeFrame(int status, String reason) throws IOException {
			if (closed) {
				return;
			}
			// Marked closed before writing, so a failed write still ends the session.
			closed = true;
			byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
			// The payload is capped at 125 bytes, the control frame limit, so a reason keeps at
			// most its first 123 bytes.
			byte[] payload = new byte[status < 0 ? 0 : Math.min(125, 2 + text.length)];
			if (status >= 0) {
				payload[0] = (byte) (status >> 8);
				payload[1] = (byte) status;
				System.arraycopy(text, 0, payload, 2, payload.length - 2);
			}
			writeFrame(OP_CLOSE, payload, 0, payload.length);
		}

		private void writeFrame(int opcode, byte[] data, int offset, int length) throws IOException {
			// FIN is always set and the mask bit never is, since server frames are unmasked and
			// not fragmented.
			outputStream.write(0x80 | opcode);
			// Lengths use the shortest form: 300 writes 126 then 0x01 0x2C, and from 65536 up it
			// is 127 with eight big-endian bytes; write(int) keeps only the low byte.
			if (length < 126) {
				outputStream.write(length);
			} else if (length < 65536) {
				outputStream.write(126);
				outputStream.write(length >> 8);
				outputStream.write(length);
			} else {
				outputStream.write(127);
				for (int i = 56; i >= 0; i -= 8) {
					outputStream.write((int) ((long) length >> i));
				}
			}
			outputStream.write(data, offset, length);
			// Each frame is flushed so the client gets it without waiting for more output.
			outputStream.flush();
		}
	}
}
