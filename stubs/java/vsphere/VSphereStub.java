/*
 * Stand-in for a VMware vSphere server, which can't be had here. It answers the part of the
 * vSphere REST API that com.privitra.resource.vmware.Session uses, over https on 127.0.0.1, from
 * its own user and VM list: log in, find VMs by name, console tickets, log out.
 */
package vsphere;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VSphereStub {
	public static final String STORE_PASSWORD = "changeit";

	private final HttpsServer server;
	private final String user;
	private final String password;
	/** VM id by name. */
	private final Map<String, String> vms = new LinkedHashMap<String, String>();
	private final Set<String> sessions = new HashSet<String>();

	/**
	 * Makes a PKCS12 key store with a self-signed certificate for 127.0.0.1 through keytool.
	 */
	public static Path makeKeyStore(Path dir) throws Exception {
		Path store = dir.resolve("vsphere-stub.p12");
		Files.deleteIfExists(store);
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		return store;
	}

	public VSphereStub(int port, Path keyStore, String user, String password, String... vmNames) throws Exception {
		this.user = user;
		this.password = password;
		for (int i = 0; i < vmNames.length; i++) {
			vms.put(vmNames[i], "vm-" + (100 + i));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String session = ex.getRequestHeaders().getFirst("vmware-api-session-id");
		boolean loggedIn;
		synchronized (sessions) {
			loggedIn = session != null && sessions.contains(session);
		}
		if ("POST".equals(method) && "/api/session".equals(path)) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				send(ex, 401, "{\"error_type\":\"UNAUTHENTICATED\"}");
				return;
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			synchronized (sessions) {
				sessions.add(id);
			}
			send(ex, 201, "\"" + id + "\"");
		} else if (!loggedIn) {
			send(ex, 401, "{\"error_type\":\"UNAUTHENTICATED\"}");
		} else if ("DELETE".equals(method) && "/api/session".equals(path)) {
			synchronized (sessions) {
				sessions.remove(session);
			}
			send(ex, 204, null);
		} else if ("GET".equals(method) && "/api/vcenter/vm".equals(path)) {
			String query = ex.getRequestURI().getQuery();
			// Only a query that starts with names= filters, and its value is taken whole and not
			// URL-decoded, so names=a&names=b matches no VM; vSphere accepts repeated names values
			// and other filters, which this stub ignores, listing every VM.
			String name = query != null && query.startsWith("names=") ? query.substring(6) : null;
			StringBuilder json = new StringBuilder("[");
			for (Map.Entry<String, String> vm : vms.entrySet()) {
				if (name == null || name.equals(vm.getKey())) {
					// Every VM is reported as POWERED_ON, a fixed value, unlike vSphere, which
					// reports each VM's actual power state.
					json.append(json.length() > 1 ? "," : "").append("{\"vm\":\"").append(vm.getValue())
							.append("\",\"name\":\"").append(vm.getKey()).append("\",\"power_state\":\"POWERED_ON\"}");
				}
			}
			send(ex, 200, json.append("]").toString());
		} else if ("POST".equals(method) && path.matches("/api/vcenter/vm/[^/]+/console/tickets")) {
			String vm = path.split("/")[4];
			if (!vms.containsValue(vm)) {
				send(ex, 404, "{\"error_type\":\"NOT_FOUND\"}");
				return;
			}
			// The ticket points back at this stub's own port under /ticket/, which no context here
			// serves (only /api/ is created), so it opens no console, unlike a vSphere ticket.
			String ticket = "wss://127.0.0.1:" + getPort() + "/ticket/" + UUID.randomUUID().toString().replace("-", "");
			send(ex, 201, "{\"ticket\":\"" + ticket + "\"}");
		} else {
			send(ex, 404, "{\"error_type\":\"NOT_FOUND\"}");
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			ex.getResponseBody().write(data);
		}
		ex.close();
	}

	/**
	 * Runs the stand-in: port, key store folder, user, password, VM names.
	 */
	public static void main(String[] args) throws Exception {
		Path store = makeKeyStore(Path.of(args[1]));
		new VSphereStub(Integer.parseInt(args[0]), store, args[2], args[3],
				java.util.Arrays.copyOfRange(args, 4, args.length));
		System.out.println("vSphere stand-in on https://127.0.0.1:" + args[0] + ", key store " + store);
	}
}
