package com.privitra.websocket.rdp;

import com.privitra.tools.NumberUtil;

import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Reads an RDP session's handshake properties into its RdpConfig: server, port, user, pwd, domain,
 * width, height, colorDepth, sessionRecord, diskAction, hostname (the client name the server
 * sees), keyboard (the layout id, hex), useCredSSP (0 TLS alone, 1 TLS or NLA, 3 NLA enforced)
 * and security=rdp (Standard RDP Security).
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
		if (p.get("keyboard") != null) {
			cfg.keyboardLayout = NumberUtil.parseHexInt(p.get("keyboard"));
		}
	}

	private static int number(String s, int def) {
		return s == null || s.isEmpty() ? def : NumberUtil.parseInt(s);
	}
}
