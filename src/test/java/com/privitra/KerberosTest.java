package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import net.renvatec.rdp.interfaces.RdpConfig;
import vsphere.VSphereStub;

class KerberosTest {
	@TempDir
	static Path dir;

	@Test
	void scratch() throws Exception {
		CredSspAcceptorStub stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST", Path.of("/tmp/gw-kdc/termsrv.keytab"));
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = stub.getPort();
		config.username = "gwkrb";
		config.password = "gwkrb-pw";
		config.domain = "GW";
		config.hostname = "gw";
		config.realmKDC = "GW.TEST";
		config.domainKDCs = new HashMap<>();
		config.domainKDCs.put("GW.TEST", List.of(new InetSocketAddress("127.0.0.1", 8888)));
		RdpConnection connection = new RdpConnection(config, null);
		connection.transport.connect(new ServerAddress[] { new ServerAddress("127.0.0.1", stub.getPort()) }, null, null);
		connection.sendConnectionRequest("gwkrb", 3, false);
		connection.receiveConnectionConfirm();
		assertEquals("GW\\gwkrb:gwkrb-pw", stub.logons.poll(5, TimeUnit.SECONDS));
	}
}
