package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.GatewayRuntime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import vsphere.VSphereStub;

/**
 * Kerberos in CredSSP through RDP sessions behind the licence gate: the KDC of .ci/start-kdc
 * (GW.TEST on 127.0.0.1:8888), the CredSSP acceptor stand-in, and the NTLM fallback against the
 * FreeRDP shadow server of .ci/start-shadow.
 */
class KerberosLogonTest {
	static final Path KDC = Path.of("/tmp/gw-kdc");
	static final String KERBEROS = "&realm=GW.TEST&kdc=GW.TEST%3D127.0.0.1:8888&binary=true&width=800&height=600";
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		RdpHandlerTest.dir = dir;
		RdpHandlerTest.start();
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	@Test
	void passwordLogonWithKerberos() throws Exception {
		RdpHandlerTest.assumeServer(8888);
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST",
				KDC.resolve("termsrv.keytab"));
		long logLines = Files.readAllLines(KDC.resolve("kdc.log")).size();
		RdpHandlerTest.Client.open("server=127.0.0.1&port=" + stub.getPort() + "&user=gwkrb&pwd=gwkrb-pw&domain=GW" + KERBEROS);
		assertEquals("GW\\gwkrb:gwkrb-pw", stub.logons.poll(20, TimeUnit.SECONDS));
		List<String> log = Files.readAllLines(KDC.resolve("kdc.log"));
		String requests = String.join("\n", log.subList((int) logLines, log.size()));
		assertTrue(requests.matches("(?s).*AS_REQ .* ISSUE: .*gwkrb@GW.TEST for krbtgt/GW.TEST@GW.TEST.*"), requests);
		assertTrue(requests.matches("(?s).*TGS_REQ .* ISSUE: .*gwkrb@GW.TEST for TERMSRV/127.0.0.1@GW.TEST.*"), requests);
		stub.stop();
	}

	@Test
	void fallsBackToNtlm() throws Exception {
		RdpHandlerTest.assumeServer(8888);
		RdpHandlerTest.assumeServer(3392);
		// gwshadow is unknown to the KDC: NTLM logs on
		RdpHandlerTest.Client c = RdpHandlerTest.Client.open("server=127.0.0.1&port=3392&user=gwshadow&pwd=gwshadow-pw" + KERBEROS);
		assertNotNull(c.frame(3, 30), "no capability set after the NTLM fallback");
		c.ws.sendText("85", true);
		// a wrong password fails both
		c = RdpHandlerTest.Client.open("server=127.0.0.1&port=3392&user=gwshadow&pwd=wrong" + KERBEROS);
		c.text("3B");
		c.text("8D");
		assertTrue(c.text("4D").contains("\"code\":107"), "no authentication error");
	}
}
