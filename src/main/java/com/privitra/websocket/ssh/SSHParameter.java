package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.tools.NumberUtil;

import java.util.Map;

/**
 * Reads an SSH session's handshake properties into its SSHConfig: server, port, user, pwd,
 * cols, rows, width, height, fontSize, sessionRecord, diskAction (bit 2: downloads), keyfile (PEM text or a file) and keyfilePwd.
 */
public class SSHParameter {
	public static void toConfig(Map<String, String> p, SSHConfig cfg, Config config) {
		cfg.server = p.get("server");
		cfg.port = number(p.get("port"), cfg.port);
		cfg.username = p.get("user");
		cfg.pwd = p.get("pwd");
		cfg.cols = number(p.get("cols"), 80);
		cfg.rows = number(p.get("rows"), 24);
		cfg.width = number(p.get("width"), 0);
		cfg.height = number(p.get("height"), 0);
		cfg.fontSize = number(p.get("fontSize"), cfg.fontSize);
		cfg.sessionRecord = number(p.get("sessionRecord"), cfg.sessionRecord);
		cfg.diskAction = number(p.get("diskAction"), cfg.diskAction);
		if (p.get("keyfile") != null) {
			cfg.keyfile = p.get("keyfile");
			cfg.keyfilePwd = p.get("keyfilePwd");
		}
	}

	private static int number(String s, int def) {
		return s == null || s.isEmpty() ? def : NumberUtil.parseInt(s);
	}
}
