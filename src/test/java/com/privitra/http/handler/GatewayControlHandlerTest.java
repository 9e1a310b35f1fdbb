/*
 * Starts one gateway from a generated config file, next to a vSphere stub with its own key store,
 * and drives the /CONTROL route over raw sockets. All tests share that server, its port, the
 * config and the temp folder, so start runs once before them and stop shuts down both the gateway
 * and the stub afterwards. The config sets the admin password, the trust store, the 2FA file and
 * an empty licence file, and the credentials and expected replies in the tests depend on these
 * settings. The tests check the status line and body of each reply: gateway info open to anyone,
 * admin credentials for every other target, a 2FA reset, a console ticket and the licence query.
 */
package com.privitra.http.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.gateway.client.TwoFactorAuthTest;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vsphere.VSphereStub;

class GatewayControlHandlerTest {
	/**
	 * Query suffix carrying the admin credentials. Its password must equal adminPassword in the
	 * config that start writes, and tests replace "s3cret" to produce a wrong one.
	 */
	static final String ADMIN = "&adminName=admin&adminPassword=s3cret";
	@TempDir
	static Path dir;
	static int port;
	static Path conf;
	static VSphereStub vsphere;

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket so the gateway can bind
	 * that port itself.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Path store = VSphereStub.makeKeyStore(dir);
		vsphere = new VSphereStub(0, store, "vcadmin@vsphere.local", "vcpw", "web01", "db01");
		port = freePort();
		conf = dir.resolve("gateway.conf");
		// The trustStore lines let the gateway accept the stub's certificate from the key store
		// made above. The empty licenseFile leaves the gateway without a valid licence, which
		// showsTheLicenceAndRefusesLicenceFiles expects.
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nadminPassword = s3cret\n"
				+ "trustStore = " + store + "\ntrustStorePassword = " + VSphereStub.STORE_PASSWORD + "\ntwoFAFile = "
				+ dir.resolve("twofa.json") + "\nlicenseFile = \n");
		// Starts the gateway on the chosen port; stop undoes this after the last test.
		GatewayRuntime.main(new String[] { conf.toString() });
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
		vsphere.stop();
	}

	/**
	 * Sends a bare GET /CONTROL request and reads to the end of the stream, so it returns only
	 * once the server closes the connection. The returned text includes the status line and
	 * headers.
	 */
	static String get(String query) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET /CONTROL?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void gatewayInfoNeedsNoCredentials() throws Exception {
		String reply = get("target=gateway");
		// startTime in the JSON must be the very value GatewayRuntime holds.
		assertTrue(reply.startsWith("HTTP/1.1 200") && reply.contains("\"startTime\":" + GatewayRuntime.startTime), reply);
		assertTrue(reply.contains("Content-Type: application/json") && !reply.contains("text/plain"), reply);
		// appId must be 36 characters of hex digits and dashes, the text form of a UUID.
		assertTrue(reply.contains("\"version\":\"7.5.0\"") && reply.matches("(?s).*\"appId\":\"[0-9a-f-]{36}\".*"), reply);
	}

	@Test
	void otherTargetsRefuseWrongOrMissingCredentials() throws Exception {
		assertTrue(get("target=twofa&user=bob").startsWith("HTTP/1.1 401"));
		assertTrue(get("target=vmware&server=x" + ADMIN.replace("s3cret", "wrong")).startsWith("HTTP/1.1 401"));
		assertTrue(get("licenseFile=.").startsWith("HTTP/1.1 401"));
		// With correct credentials an unknown target answers 500, not 401, so the credentials are
		// checked before the target.
		assertTrue(get("target=other" + ADMIN).startsWith("HTTP/1.1 500"));
		// Credentials may also come as HTTP Basic auth instead of query fields; this request sends
		// no Host header.
		try (Socket s = new Socket("127.0.0.1", port)) {
			String basic = Base64.getEncoder().encodeToString("admin:s3cret".getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(("GET /CONTROL?licenseFile=. HTTP/1.1\r\nAuthorization: Basic " + basic + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 200"));
		}
	}

	@Test
	void resetsTwoFactorLogin() throws Exception {
		TwoFactorAuth.get2FAQRPng("carol", 100, 100, "Test");
		// Pulls the base32 secret stored for carol out of the 2FA file that get2FAQRPng just
		// wrote.
		String secret = Files.readString(dir.resolve("twofa.json")).replaceAll("(?s).*\"key\"\\s*:\\s*\"([A-Z2-7]+)\".*", "$1");
		// Enables 2FA with a code for the current 30-second step, so carol has an active second
		// factor before the reset.
		assertTrue(TwoFactorAuth.setTwoFA("carol", true, TwoFactorAuthTest.totp(secret, System.currentTimeMillis() / 30000)));
		String reply = get("target=twofa&user=carol" + ADMIN);
		assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("Disabled two-factor auth for carol"), reply);
		assertEquals(TwoFactorAuth.STATUS_NONE, TwoFactorAuth.getStaus("carol"));
		assertFalse(Files.readString(dir.resolve("twofa.json")).contains("carol"));
		// A second reset of carol, who now has no 2FA, fails with 500, and so does a user who was
		// never set up.
		assertTrue(get("target=twofa&user=carol" + ADMIN).startsWith("HTTP/1.1 500"));
		assertTrue(get("target=twofa&user=dave" + ADMIN).startsWith("HTTP/1.1 500"));
	}

	@Test
	void acquiresAVmwareConsoleTicket() throws Exception {
		String server = "127.0.0.1:" + vsphere.getPort();
		String reply = get("target=vmware&server=" + server + "&user=vcadmin&domain=vsphere.local&pwd=vcpw&vmname=db01" + ADMIN);
		assertTrue(reply.startsWith("HTTP/1.1 200") && reply.matches("(?s).*\\{\"ticket\":\"wss://127.0.0.1:\\d+/ticket/\\w+\",\"session\":\"\\w+\"\\}"), reply);
		assertTrue(get("target=vmware&server=" + server + "&user=vcadmin&domain=vsphere.local&pwd=vcpw&vmname=nope" + ADMIN).startsWith("HTTP/1.1 500"));
		assertTrue(get("target=vmware&server=" + server + "&user=vcadmin&domain=vsphere.local&pwd=bad&vmname=db01" + ADMIN).startsWith("HTTP/1.1 500"));
	}

	@Test
	void showsTheLicenceAndRefusesLicenceFiles() throws Exception {
		// "licenseFile=." asks for the current licence, which is invalid here because the config
		// names no file.
		String current = get("licenseFile=." + ADMIN);
		assertTrue(current.startsWith("HTTP/1.1 200") && current.contains("\"valid\":false"), current);
		Path lic = Files.writeString(dir.resolve("new.lic"), "any licence text");
		// The config is read before the refused upload to show that a rejected licence leaves it
		// unchanged.
		String before = Files.readString(conf);
		String reply = get("licenseFile=" + lic + ADMIN);
		assertTrue(reply.startsWith("HTTP/1.1 500") && reply.endsWith("Error license"), reply);
		assertEquals(before, Files.readString(conf));
	}
}
