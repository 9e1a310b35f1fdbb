package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.renvatec.rdp.interfaces.RdpConfig;

/** NLA (CredSSP with NTLM) against the FreeRDP shadow server of .ci/start-shadow; skipped when it is not up. */
class NlaTest {
	@Test
	@Timeout(60)
	void logsOnWithTheRightPasswordOnly() throws Exception {
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress("127.0.0.1", 3392), 1000);
		} catch (IOException e) {
			assumeTrue(false, "no NLA server on 127.0.0.1:3392");
		}
		assertEquals(0, connect("gwshadow-pw"));
		assertThrows(NtlmAuthException.class, () -> connect("wrong"));
	}

	static int connect(String password) throws Exception {
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = 3392;
		config.username = "gwshadow";
		config.password = password;
		config.domain = "";
		config.hostname = "gw";
		RdpConnection connection = new RdpConnection(config, null);
		connection.transport.connect(new ServerAddress[] { new ServerAddress("127.0.0.1", 3392) }, null, null);
		try {
			connection.sendConnectionRequest("gwshadow", 3, false);
			return connection.receiveConnectionConfirm();
		} finally {
			connection.transport.close();
		}
	}
}
