package com.privitra.http.handler;

import com.privitra.gateway.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * Base of the HTTP API handlers (GET). Requests that need it carry the administrator's
 * credentials set by adminName and adminPassword in gateway.conf, as the parameters adminName
 * and adminPassword or as a Basic Authorization header.
 */
public abstract class AbstractHttpAPIHandler extends AbstractGetHandler {

	protected abstract boolean needAuth();

	protected abstract void processAPI(HttpRequest request, HttpResponse response) throws HttpHandlerException;

	@Override
	protected void doGet(HttpRequest req, HttpResponse res) throws HttpHandlerException {
		if (needAuth() && !auth(res, req.getParameters())) {
			return;
		}
		processAPI(req, res);
	}

	/**
	 * Checks the administrator's credentials; a wrong or missing one answers 401 and false.
	 * Without an administrator password in gateway.conf nobody passes.
	 */
	protected boolean auth(HttpResponse response, Map<String, String> parameters) {
		String name = parameters.get("adminName");
		String pwd = parameters.get("adminPassword");
		String[] basic;
		if (pwd == null && header != null && (basic = basicCredentials(header.getHeader("Authorization"))) != null) {
			name = basic[0];
			pwd = basic[1];
		}
		if (isAdmin(name, pwd)) {
			return true;
		}
		HttpResponse.sendBaiscAuthReq(response.getOuputStream());
		return false;
	}

	/**
	 * The name and password (null without a colon) of a Basic Authorization header; null for none.
	 * A value that is not Base64 throws IllegalArgumentException.
	 */
	public static String[] basicCredentials(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return new String[] { colon < 0 ? pair : pair.substring(0, colon), colon < 0 ? null : pair.substring(colon + 1) };
	}

	/** Whether these are the administrator's credentials; without an administrator password nobody's are. */
	public static boolean isAdmin(String name, String pwd) {
		Config config = Config.getInstance();
		String adminPwd = config.getAdminPassword();
		return adminPwd != null && pwd != null && config.getAdminName().equals(name)
				&& MessageDigest.isEqual(adminPwd.getBytes(StandardCharsets.UTF_8), pwd.getBytes(StandardCharsets.UTF_8));
	}
}
