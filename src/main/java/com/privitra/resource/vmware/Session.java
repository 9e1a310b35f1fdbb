/*
 * Drives a vSphere REST endpoint over one Apache HttpClient. open posts Basic credentials to
 * /api/session and stores the returned id, which call then adds as a header to every later
 * request. acquireTicket finds a VM by name and asks for a WEBMKS console ticket for it. close
 * deletes the server session if there is one and always shuts the client, so the object cannot be
 * used afterwards. Any status other than the expected one becomes an IOException with the method,
 * path, status and body.
 */
package com.privitra.resource.vmware;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * A session with a vSphere server's REST API: log in, find a VM by name and get a console
 * (WebMKS) ticket for it. The trust store in force (javax.net.ssl.trustStore, which the trustStore
 * setting sets) decides which server certificates are trusted.
 */
public class Session {
	private static final Logger logger = Logger.getLogger(Session.class.getName());
	private static final String SESSION_HEADER = "vmware-api-session-id";

	private final String url;
	/**
	 * createDefault uses the JVM's default trust settings, which is why the trustStore property
	 * controls certificate checks.
	 */
	private final CloseableHttpClient client = HttpClients.custom().setSSLContext(SSLContexts.createDefault()).build();
	private String session;

	public Session(String url) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private String call(HttpRequestBase request, int expected) throws IOException {
		if (session != null) {
			request.setHeader(SESSION_HEADER, session);
		}
		HttpResponse response = client.execute(request);
		// The body is read before the status check so that an error message can include it.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		int status = response.getStatusLine().getStatusCode();
		if (status != expected) {
			throw new IOException(request.getMethod() + " " + request.getURI().getPath() + " answered " + status + " " + body);
		}
		return body;
	}

	/**
	 * Logs in with the user's name and password.
	 */
	public void open(String user, String pwd) throws IOException {
		HttpPost post = new HttpPost(url + "/api/session");
		String basic = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
		post.setHeader("Authorization", "Basic " + basic);
		// The login reply body is a JSON string literal; parsing "\"abc\"" yields the session id
		// abc.
		session = JsonParser.parseString(call(post, 201)).getAsString();
		logger.fine("VMware session opened for " + user);
	}

	/**
	 * A console ticket for the VM of that name.
	 */
	public String acquireTicket(String vmName) throws IOException {
		// The name is URL-encoded for the filter, so "web 01" is sent as web+01.
		JsonArray vms = JsonParser.parseString(call(new HttpGet(url + "/api/vcenter/vm?names="
				+ URLEncoder.encode(vmName, StandardCharsets.UTF_8)), 200)).getAsJsonArray();
		if (vms.size() == 0) {
			throw new IOException("No VM named " + vmName);
		}
		// If several VMs share the name, only the first one in the reply is used.
		String vm = vms.get(0).getAsJsonObject().get("vm").getAsString();
		HttpPost post = new HttpPost(url + "/api/vcenter/vm/" + vm + "/console/tickets");
		post.setEntity(new StringEntity("{\"type\":\"WEBMKS\"}", ContentType.APPLICATION_JSON));
		JsonObject ticket = JsonParser.parseString(call(post, 201)).getAsJsonObject();
		return ticket.get("ticket").getAsString();
	}

	public String getSesssionStr() {
		return session;
	}

	/**
	 * Logs out.
	 */
	public void close() throws IOException {
		try {
			if (session != null) {
				call(new HttpDelete(url + "/api/session"), 204);
				// The id is cleared only after a 204; if logout fails, the id stays set, but the
				// finally still closes the client.
				session = null;
			}
		} finally {
			client.close();
		}
	}
}
