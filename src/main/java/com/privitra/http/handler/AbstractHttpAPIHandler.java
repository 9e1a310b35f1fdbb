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
		Config config = Config.getInstance();
		String name = parameters.get("adminName");
		String pwd = parameters.get("adminPassword");
		String basic = header == null ? null : header.getHeader("Authorization");
		if (pwd == null && basic != null && basic.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			name = colon < 0 ? pair : pair.substring(0, colon);
			pwd = colon < 0 ? null : pair.substring(colon + 1);
		}
		String adminPwd = config.getAdminPassword();
		if (adminPwd != null && pwd != null && config.getAdminName().equals(name)
				&& MessageDigest.isEqual(adminPwd.getBytes(StandardCharsets.UTF_8), pwd.getBytes(StandardCharsets.UTF_8))) {
			return true;
		}
		HttpResponse.sendBaiscAuthReq(response.getOuputStream());
		return false;
	}
}
