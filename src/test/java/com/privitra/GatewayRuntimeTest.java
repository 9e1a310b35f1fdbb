/*
 * Starts the whole gateway once on a free local port and drives it with raw HTTP/1.1 text over
 * sockets. It serves a temporary web root holding index.html and css/site.css, while secret.txt
 * sits one level above that root. Each request opens a fresh connection and reads until the server
 * closes it, so every case depends on the gateway closing after one reply. The running gateway and
 * the Config singleton are shared by all tests. The auth test changes that singleton and resets it
 * in a finally block, and extra listeners run on their own free ports beside the main one.
 */
package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpResponse;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.SocketSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayRuntimeTest {
	@TempDir
	static Path dir;
	static int port;

	/** Answers the request path and its body, to show which handler a request reached. */
	public static class EchoHandler implements HttpHandlerInterface {
		/**
		 * Set by setHeader before process runs; process reads the method, the path and
		 * Content-Length from it.
		 */
		RequestHeader header;

		public void setHeader(RequestHeader header) { this.header = header; }
		public void setSSL(boolean ssl) { }
		public void setSource(SocketSource source) { }

		public void process(InputStream in, OutputStream out) throws Exception {
			String len = header.getHeader("Content-Length");
			// Reads exactly Content-Length bytes, so nothing past the body is consumed; with no
			// such header the body is empty and the reply ends in a trailing space.
			String body = len == null ? "" : new String(in.readNBytes(Integer.parseInt(len)), StandardCharsets.UTF_8);
			// No Content-Length is sent, so the client sees the end of the reply only when the
			// connection closes.
			out.write(("HTTP/1.1 200 OK\r\n\r\n" + header.getMethod() + " " + header.getPath() + " " + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port; the socket is closed on return so the
		// gateway can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String http(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			// readAllBytes waits for the server to close; the 5 s timeout turns a hang into a
			// SocketTimeoutException.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String get(String path) throws Exception {
		return http(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
	}

	@BeforeAll
	static void start() throws Exception {
		Path www = Files.createDirectories(dir.resolve("www"));
		Files.writeString(www.resolve("index.html"), "<h1>home</h1>");
		Files.createDirectories(www.resolve("css"));
		Files.writeString(www.resolve("css/site.css"), "body{}");
		Files.writeString(dir.resolve("secret.txt"), "secret");
		port = freePort();
		Path conf = dir.resolve("gateway.conf");
		// licenseFile is left empty, and wwwRoot points at the www folder, so secret.txt lies
		// outside the served tree.
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + www + "\nlicenseFile = \n");
		// Registered before main so that requests to /ECHO find the handler.
		HttpHandlerManager.register("ECHO", EchoHandler.class);
		// main must return with the gateway running, or no test would start.
		GatewayRuntime.main(new String[] { conf.toString() });
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	@Test
	void servesTheWebRoot() throws Exception {
		String index = get("/");
		assertTrue(index.startsWith("HTTP/1.1 200"), index);
		assertTrue(index.contains("Content-Type: text/html") && index.endsWith("<h1>home</h1>"), index);
		String css = get("/css/site.css");
		assertTrue(css.contains("Content-Type: text/css") && css.endsWith("body{}"), css);
		String head = http(port, "HEAD /index.html HTTP/1.1\r\n\r\n");
		// HEAD gets the headers only: the reply ends at the blank line with no body.
		assertTrue(head.startsWith("HTTP/1.1 200") && head.endsWith("\r\n\r\n"), head);
		assertTrue(GatewayRuntime.startTime > 0);
	}

	@Test
	void refusesMissingFilesPathsOutsideTheRootAndOtherMethods() throws Exception {
		assertTrue(get("/missing.html").startsWith("HTTP/1.1 404"));
		// Both the plain and the percent-encoded parent step must give 404, never the contents of
		// secret.txt.
		assertTrue(get("/../secret.txt").startsWith("HTTP/1.1 404"));
		assertTrue(get("/%2e%2e/secret.txt").startsWith("HTTP/1.1 404"));
		assertTrue(http(port, "DELETE /index.html HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405"));
		assertTrue(http(port, "OPTIONS / HTTP/1.1\r\n\r\n").contains("Allow: GET, POST, OPTIONS, HEAD"));
		// A request line without method, path and version gets no reply at all, only a closed
		// connection.
		assertTrue(http(port, "GARBAGE\r\n\r\n").isEmpty());
	}

	@Test
	void cachedFileAnswersNotModified() throws Exception {
		String first = get("/index.html");
		// Takes the Last-Modified value of the first reply up to its CRLF and sends it back
		// unchanged.
		String since = first.split("Last-Modified: ")[1].split("\r\n")[0];
		String again = http(port, "GET /index.html HTTP/1.1\r\nIf-Modified-Since: " + since + "\r\n\r\n");
		assertTrue(again.startsWith("HTTP/1.1 304"), again);
	}

	@Test
	void queriesAndPostsReachTheirHandler() throws Exception {
		// The handler receives the path with its query, while routing uses only the part before
		// the question mark.
		assertTrue(get("/ECHO?x=1").endsWith("GET /ECHO?x=1 "));
		String post = http(port, "POST /ECHO HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(post.endsWith("POST /ECHO hello"), post);
		// A slash inside the query must not change which handler is chosen.
		post = http(port, "POST /ECHO?next=/a HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
		assertTrue(post.endsWith("POST /ECHO?next=/a "), post);
		assertTrue(get("/UNKNOWN?x=1").startsWith("HTTP/1.1 404"));
	}

	@Test
	void basicAuthRedirectAndUpgrade() throws Exception {
		Config config = Config.getInstance();
		config.put("basicAuth", "true");
		config.put("redirectPort", "8443");
		int p = freePort();
		// This listener, with true as its last argument, answers with redirects; the one below,
		// with false, demands Basic auth now that basicAuth is true.
		SocketListener plain = GatewayRuntime.createListener(config, p, false, true);
		new Thread(plain).start();
		int q = freePort();
		SocketListener auth = GatewayRuntime.createListener(config, q, false, false);
		new Thread(auth).start();
		try {
			// Gives both threads time to bind their ports before the first connect.
			Thread.sleep(300);
			String redirect = http(p, "GET /a.html HTTP/1.1\r\nHost: example.test:80\r\n\r\n");
			// The host name comes from the Host header and the port from redirectPort, replacing
			// the 80 that was given.
			assertTrue(redirect.startsWith("HTTP/1.1 302") && redirect.contains("Location: https://example.test:8443/a.html"), redirect);
			redirect = http(p, "GET /a.html HTTP/1.0\r\n\r\n");
			// With no Host header the redirect falls back to 127.0.0.1.
			assertTrue(redirect.contains("Location: https://127.0.0.1:8443/a.html"), redirect);
			assertTrue(http(q, "GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 401"));
			config.put("adminPassword", "pw");
			// Once adminPassword is set, this Authorization value is refused and the next one is
			// accepted.
			assertTrue(http(q, "GET / HTTP/1.1\r\nAuthorization: Basic eDp5\r\n\r\n").startsWith("HTTP/1.1 401"));
			assertTrue(http(q, "GET / HTTP/1.1\r\nAuthorization: Basic YWRtaW46cHc=\r\n\r\n").startsWith("HTTP/1.1 200"));
			// Sent to the main gateway port: an h2c upgrade request gets 501.
			assertTrue(http(port, "GET / HTTP/1.1\r\nUpgrade: h2c\r\nConnection: Upgrade\r\n\r\n").startsWith("HTTP/1.1 501"));
		} finally {
			// Config is a shared singleton, so these settings are restored before other tests run.
			config.put("basicAuth", "false");
			config.put("adminPassword", null);
			plain.stop();
			auth.stop();
		}
	}

	/** Cookies, forwarded and IPv6 addresses of a header; a cookie's date; an error without a message. */
	@Test
	void headerFieldsCookieDateAndErrorReply() throws Exception {
		// One cookie name ends with the other; getCookie must match the whole name and return b.
		HttpHeader h = new HttpHeader("GET / HTTP/1.1\r\nCookie: X__SV_TOKEN_S=a; __SV_TOKEN_S=b\r\nX-Real-IP: 10.0.0.9\r\n\r\n", true);
		h.setSourceIp("127.0.0.1");
		assertEquals("b", h.getCookie("__SV_TOKEN_S"));
		h.addForwardHeaders("http");
		// addForwardHeaders replaces the client's own X-Real-IP with the source address.
		assertEquals("127.0.0.1", h.getHeader("X-Real-IP"));
		h = new HttpHeader("GET / HTTP/1.1\r\nForwarded: for=\"[2001:db8::1]:4711\"\r\n\r\n", true);
		// The quotes and brackets of the Forwarded value are stripped and the port is split off.
		assertEquals("2001:db8::1", h.getRealIP());
		assertEquals(4711, h.getRealPort());
		h = new HttpHeader("GET / HTTP/1.1\r\n\r\n", true);
		h.setSourceIp("0:0:0:0:0:0:0:1");
		h.setSourcePort(5000);
		// With no forwarding header, the real address and port fall back to the source ones.
		assertEquals("0:0:0:0:0:0:0:1", h.getRealIP());
		assertEquals(5000, h.getRealPort());
		long now = System.currentTimeMillis(), day = 86_400_000L;
		Locale locale = Locale.getDefault();
		// Under a French default locale the month must still match the capitalised three-letter
		// form the pattern below requires.
		Locale.setDefault(Locale.FRANCE);
		try {
			// (now / day + 1) * day is the next UTC midnight in ms; adding 1 800 000 and
			// subtracting now gives the time to 00:30 GMT, then seconds. E.g. at 23:00 UTC this is
			// 5400 s, so Expires must show hour 00 of the next day.
			String cookie = HttpHeader.createCookie("a", "b", null, "/", ((now / day + 1) * day + 1_800_000L - now) / 1000, false, false);
			assertTrue(cookie.matches(".*Expires=\\d\\d [A-Z][a-z]{2} \\d{4} 00:\\d\\d:\\d\\d GMT.*"), cookie);
		} finally {
			Locale.setDefault(locale);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An IOException with no message: the reply must still end with the class name.
		HttpResponse.writeError(new HttpOutStream(out), new IOException());
		assertTrue(out.toString().startsWith("HTTP/1.1 500") && out.toString().endsWith("java.io.IOException"), out.toString());
	}

	@Test
	void portInUseEndsTheListener() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			SocketListener l = GatewayRuntime.createListener(Config.getInstance(), taken.getLocalPort(), false, false);
			// run is called on the test thread so that its exception reaches assertThrows.
			RuntimeException e = assertThrows(RuntimeException.class, l::run);
			assertEquals("Failed to listen on port " + taken.getLocalPort(), e.getMessage());
		}
	}

	@Test
	void noLicenceIsValid() throws Exception {
		Path file = Files.writeString(dir.resolve("licence.lic"), "anything");
		Config.getInstance().put("licenseFile", file.toString());
		// The file's content is no valid licence, so the current licence must be invalid and
		// expired, and loading it directly must throw IOException.
		LicenseManager.setLicenseApplied(true);
		assertTrue(!LicenseManager.getCurrent().isValid() && LicenseManager.getCurrent().isExpired());
		assertThrows(java.io.IOException.class, () -> LicenseLoader.load(file.toString()));
	}
}
