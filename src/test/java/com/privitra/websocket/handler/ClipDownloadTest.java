/*
 * Starts a gateway with SSH enabled, download limits and a cookie check, registers
 * SSHHandlerTest's Gated handler as SSHTEST, and calls /CLIP and /DOWNLOAD against sessions opened
 * through SSHHandlerTest.login. Files to download are made by typing into the live shell with put.
 * handler reaches the session's SSHHandler through ClientManager so a test can change its config
 * and user midway. Every test except unknownSession first calls assumeSshd, and each test that
 * opens a session closes it at the end.
 */
package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.connection.User;
import com.privitra.websocket.handler.SSHHandlerTest.Client;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLIP and DOWNLOAD routes against a live SSH session (through SSHHandlerTest's SSHTEST, behind
 * the licence gate) on the sshd of .ci/start-sshd, read with a plain HTTP client.
 */
class ClipDownloadTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is kept in SSHHandlerTest.port, the field that get builds every URL from.
			SSHHandlerTest.port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), "{}");
		Path conf = dir.resolve("gateway.conf");
		// fileMaxSizeDownload 100 and fileFilterDownload "exe, secret*" are the limits
		// downloadRefusals runs into; httpCookie turns on the svSession check that test ends with.
		Files.writeString(conf, "port = " + SSHHandlerTest.port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nserversFile = "
				+ dir.resolve("servers.json") + "\nusersFile = " + dir.resolve("users.json") + "\nssh = true\ncsvFile =\n"
				+ "fileMaxSizeDownload = 100\nfileFilterDownload = exe, secret*\nhttpCookie = true\ncopyTimeout = 200\n");
		GatewayRuntime.main(new String[] { conf.toString() });
		// Registered after main, once the gateway is running.
		HandlerManager.register("SSHTEST", SSHHandlerTest.Gated.class);
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	static HttpResponse<String> get(String path, String cookie) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SSHHandlerTest.port + path));
		// A null cookie sends no Cookie header at all.
		if (cookie != null) {
			b.header("Cookie", cookie);
		}
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A file of the given content in gwtest's home, made through the session's shell. */
	static String put(Client c, String name, String printf) throws Exception {
		// The echo prints made-42 only once the shell evaluates $((40+2)), so expect waits for the
		// command's output rather than the echoed command line. With &&, no marker appears if
		// printf fails.
		c.type("printf '" + printf + "' > " + name + " && echo made-$((40+2))-" + name + "\n");
		c.expect("made-42-" + name);
		return "/home/gwtest/" + name;
	}

	static SSHHandler handler(Client c) {
		// This is the live handler object, so changes to its config or user take effect on the
		// next request.
		return (SSHHandler) ClientManager.getInstance().getHandler(c.id);
	}

	@Test
	void unknownSession() throws Exception {
		// An unknown session id gets 404 on both routes and needs no sshd.
		assertEquals(404, get("/CLIP?s=nosuch&type=copy", null).statusCode());
		assertEquals(404, get("/DOWNLOAD?s=nosuch&f=/etc/hostname", null).statusCode());
	}

	/** Job 1: an SSH session has no clipboard request, so its answer is empty. */
	@Test
	void clipboardOfALiveSession() throws Exception {
		SSHHandlerTest.assumeSshd();
		Client c = SSHHandlerTest.login("");
		HttpResponse<String> r = get("/CLIP?s=" + c.id + "&type=copy", null);
		assertEquals(200, r.statusCode());
		assertEquals("", r.body());
		c.close();
	}

	/** Job 2: the file's bytes as an attachment, and inline with action=view. */
	@Test
	void downloadAndView() throws Exception {
		SSHHandlerTest.assumeSshd();
		// "&diskAction=2" in the login query allows downloads for this session.
		Client c = SSHHandlerTest.login("&diskAction=2");
		String name = "gw-dl-" + System.nanoTime() + ".txt", f = put(c, name, "downloaded over HTTP");
		HttpResponse<String> r = get("/DOWNLOAD?s=" + c.id + "&f=" + f, null);
		assertEquals("downloaded over HTTP", r.body());
		assertEquals("attachment; filename=\"" + name + "\"", r.headers().firstValue("Content-Disposition").orElse(null));
		r = get("/DOWNLOAD?s=" + c.id + "&f=" + f + "&action=view", null);
		assertEquals(200, r.statusCode());
		assertEquals("downloaded over HTTP", r.body());
		// With action=view there is no Content-Disposition header, so the file is shown inline.
		assertTrue(r.headers().firstValue("Content-Disposition").isEmpty());
		c.type("rm " + name + "\n");
		c.close();
	}

	/** Refusals (404 and a message to the session): restricted stream, blocked name, size, cookie. */
	@Test
	void downloadRefusals() throws Exception {
		SSHHandlerTest.assumeSshd();
		Client c = SSHHandlerTest.login("");
		String n = "gw-" + System.nanoTime(), ok = put(c, n + ".txt", "ok");
		String q = "/DOWNLOAD?s=" + c.id + "&f=";
		// A session logged in without diskAction refuses the download, and the refusal text also
		// reaches the session, where c.text("4D") reads it.
		assertEquals(404, get(q + ok, null).statusCode());
		assertTrue(c.text("4D").contains("Downloading is not allowed"));

		// Enables downloads by editing the live config while keeping the same session.
		handler(c).getConfig().diskAction = 2;
		// The "secret-" name matches the secret* filter.
		assertEquals(404, get(q + put(c, "secret-" + n + ".txt", "x"), null).statusCode());
		assertTrue(c.text("4D").contains("Invalid file type"));
		// %0200d prints 0 padded with zeros to 200 characters, over the 100 limit.
		assertEquals(404, get(q + put(c, n + ".big", "%0200d"), null).statusCode());
		assertTrue(c.text("4D").contains("overlimit: 100"));

		// Gives the session a user with a known session value, so the svSession cookie must match
		// it.
		User user = new User();
		user.session = "rnd-" + n;
		handler(c).usr = user;
		assertEquals(404, get(q + ok, "svSession=other").statusCode());
		assertTrue(c.text("4D").contains("Please enable Cookies"));
		// A matching svSession among other cookies passes.
		assertEquals("ok", get(q + ok, "a=1; svSession=rnd-" + n).body());
		c.type("rm " + n + ".txt secret-" + n + ".txt " + n + ".big\n");
		c.close();
	}
}
