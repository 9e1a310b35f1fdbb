package com.privitra.websocket.rdp;

import com.privitra.tools.NumberUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Reads an RDP session's handshake properties into its RdpConfig: server, port, user, pwd, domain,
 * width, height, colorDepth, sessionRecord, diskAction, hostname (the client name the server
 * sees), keyboard (the layout id, hex), useCredSSP (0 TLS alone, 1 TLS or NLA, 3 NLA enforced)
 * and security=rdp (Standard RDP Security). Kerberos: realm, kdc (the KDCs as realm=host:port
 * pairs, comma separated; a realm or a KDC asks for Kerberos first), passwordIsPin=true (a smart
 * card logon, pwd is the PIN) and remoteGuard=true (Remote Credential Guard).
 */
public class RdpParameter {
	public static void toConfig(Map<String, String> p, RdpConfig cfg) {
		cfg.server = p.get("server");
		cfg.port = number(p.get("port"), 3389);
		cfg.username = p.get("user") == null ? "" : p.get("user");
		cfg.password = p.get("pwd") == null ? "" : p.get("pwd");
		cfg.domain = p.get("domain") == null ? "" : p.get("domain");
		cfg.width = number(p.get("width"), 1024);
		cfg.height = number(p.get("height"), 768);
		cfg.colorDepth = number(p.get("colorDepth"), cfg.colorDepth);
		cfg.sessionRecord = number(p.get("sessionRecord"), cfg.sessionRecord);
		cfg.diskAction = number(p.get("diskAction"), cfg.diskAction);
		cfg.hostname = p.get("hostname") == null ? "gateway" : p.get("hostname");
		cfg.useCredSSP = number(p.get("useCredSSP"), cfg.useCredSSP);
		cfg.rdpSecurity = "rdp".equals(p.get("security"));
		cfg.realmKDC = p.get("realm");
		cfg.passwordIsPin = "true".equals(p.get("passwordIsPin"));
		cfg.remoteGuard = "true".equals(p.get("remoteGuard"));
		if (p.get("kdc") != null) {
			cfg.domainKDCs = new HashMap<String, List<InetSocketAddress>>();
			for (String pair : p.get("kdc").split(",")) {
				int eq = pair.indexOf('='), colon = pair.lastIndexOf(':');
				if (eq > 0 && colon > eq) {
					cfg.domainKDCs.computeIfAbsent(pair.substring(0, eq).trim().toUpperCase(), r -> new ArrayList<InetSocketAddress>())
							.add(new InetSocketAddress(pair.substring(eq + 1, colon).trim(), number(pair.substring(colon + 1).trim(), 88)));
				}
			}
		}
		if (p.get("keyboard") != null) {
			cfg.keyboardLayout = NumberUtil.parseHexInt(p.get("keyboard"));
		}
	}

	private static int number(String s, int def) {
		return s == null || s.isEmpty() ? def : NumberUtil.parseInt(s);
	}
}
