package com.privitra.http.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privitra.GatewayRuntime;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasskeyHandlerTest {
	@TempDir
	static Path dir;
	static int port;
	/**
	 * The one account the tests log in as; validatesTheUserAndRefusesOthers overwrites users.json
	 * and writes this text back afterwards.
	 */
	static final String USERS = "{\"users\":[{\"name\":\"alice\",\"password\":\"pw\"}]}";

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), USERS);
		Path conf = dir.resolve("gateway.conf");
		// usersFile feeds password validation, and authStore is the file where registered passkeys
		// and their signature counts end up, which the tests read back as passkeys.json.
		Files.writeString(conf, "port = " + port + "\nbindAddress = 127.0.0.1\nwwwRoot = " + dir + "\nusersFile = "
				+ dir.resolve("users.json") + "\nauthStore = " + dir.resolve("passkeys.json") + "\n");
		GatewayRuntime.main(new String[] { conf.toString() });
	}

	@AfterAll
	static void stop() {
		GatewayRuntime.stop();
	}

	/** POSTs the form fields (name, value, ...) to /PASSKEY from the page http://localhost:port. */
	static java.net.http.HttpResponse<String> post(String... fields) throws Exception {
		// Fields come in name/value pairs and only the values are URL-encoded, so names must be
		// plain form keys and the count must be even.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/PASSKEY"))
				.header("Origin", "http://localhost:" + port).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(body.toString())).build(), BodyHandlers.ofString());
	}

	/**
	 * WebAuthn carries ids and binary fields as base64url without padding.
	 */
	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] sha256(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(b);
	}

	/** Encodes ints, strings, byte arrays and maps of them as CBOR. */
	static void cbor(ByteArrayOutputStream o, Object v) {
		// Major type 0 is used for non-negative ints and 1 for negative ones, whose argument is
		// -1-i; -7, for example, is written as major 1 with argument 6.
		if (v instanceof Integer i) {
			head(o, i >= 0 ? 0 : 1, i >= 0 ? i : -1 - i);
		} else if (v instanceof byte[] b) {
			head(o, 2, b.length);
			o.writeBytes(b);
		} else if (v instanceof String s) {
			// The length is s.length(), which equals the byte count only for ASCII text; every
			// string passed here is ASCII.
			head(o, 3, s.length());
			o.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
		} else {
			// Any other value must be a Map, written as major type 5 with its entry count, then
			// each key and value. Map.of fixes no iteration order, so the key order in the output
			// may differ between runs.
			head(o, 5, ((Map<?, ?>) v).size());
			((Map<?, ?>) v).forEach((k, x) -> { cbor(o, k); cbor(o, x); });
		}
	}

	static void head(ByteArrayOutputStream o, int major, int n) {
		// Arguments under 24 fit into the head byte. Larger ones use additional info 25 followed
		// by two big-endian bytes, which covers lengths up to 65535; a 100-byte string (major 2)
		// is written as 0x59, 0x00, 0x64.
		if (n < 24) {
			o.write(major << 5 | n);
		} else {
			o.write(major << 5 | 25);
			o.write(n >> 8);
			o.write(n);
		}
	}

	/** A platform authenticator with its own P-256 key and "none" attestation. */
	static class Authenticator {
		/**
		 * The credential's key pair; a test signs with a different key to get a refusal.
		 */
		final KeyPair key = newKey();
		/**
		 * 16 random bytes form the credential id, so authenticators from different tests do not
		 * clash in the shared store.
		 */
		final byte[] id = new byte[16];
		/**
		 * Signature counter: create reports it unchanged (0), and each get raises it before use.
		 */
		int count;

		Authenticator() {
			new SecureRandom().nextBytes(id);
		}

		static KeyPair newKey() {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
				g.initialize(new ECGenParameterSpec("secp256r1"));
				return g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		static byte[] coord(BigInteger v) {
			// toByteArray is big-endian two's complement and adds a leading zero byte when the top
			// bit is set. Keeping the last 32 bytes gives the fixed-width P-256 coordinate.
			byte[] b = v.toByteArray();
			return Arrays.copyOfRange(b, b.length - 32, b.length);
		}

		static String clientData(String type, JsonObject options) {
			// The challenge is copied from the server's options so the server can tie this answer
			// to its own request.
			return "{\"type\":\"webauthn." + type + "\",\"challenge\":\"" + options.getAsJsonObject("publicKey").get("challenge").getAsString()
					+ "\",\"origin\":\"http://localhost:" + port + "\"}";
		}

		/** The PublicKeyCredential JSON of navigator.credentials.create() for the registerstart answer. */
		String create(JsonObject options) throws Exception {
			ECPublicKey pub = (ECPublicKey) key.getPublic();
			ByteArrayOutputStream cose = new ByteArrayOutputStream();
			// COSE key map: kty 2 (EC2), alg -7 (ES256), crv 1 (P-256), then the x and y
			// coordinates.
			cbor(cose, Map.of(1, 2, 3, -7, -1, 1, -2, coord(pub.getW().getAffineX()), -3, coord(pub.getW().getAffineY())));
			// Space for 37 bytes of rpIdHash, flags and counter, 16 for the AAGUID, 2 for the id
			// length, then the id and the COSE key.
			ByteBuffer auth = ByteBuffer.allocate(37 + 16 + 2 + id.length + cose.size());
			// Flags 0x45 set user present, user verified and attested credential data; the AAGUID
			// is all zeros, as used with "none" attestation.
			auth.put(sha256("localhost".getBytes())).put((byte) 0x45).putInt(count).put(new byte[16]).putShort((short) id.length).put(id).put(cose.toByteArray());
			ByteArrayOutputStream att = new ByteArrayOutputStream();
			// fmt "none" with an empty attStmt, so the server has no attestation signature to
			// check.
			cbor(att, Map.of("fmt", "none", "attStmt", Map.of(), "authData", auth.array()));
			return "{\"id\":\"" + b64(id) + "\",\"rawId\":\"" + b64(id) + "\",\"type\":\"public-key\",\"clientExtensionResults\":{},\"response\":{"
					+ "\"clientDataJSON\":\"" + b64(clientData("create", options).getBytes()) + "\",\"attestationObject\":\"" + b64(att.toByteArray()) + "\"}}";
		}

		/** The loginresponse for the loginstart answer, signed by signer. */
		String get(JsonObject options, KeyPair signer) throws Exception {
			// Only 37 bytes here, without credential data; flags 0x05 mean user present and user
			// verified. The counter is raised first, so assertions after registering at 0 carry 1,
			// 2 and so on.
			byte[] auth = ByteBuffer.allocate(37).put(sha256("localhost".getBytes())).put((byte) 0x05).putInt(++count).array();
			byte[] client = clientData("get", options).getBytes();
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(signer.getPrivate());
			// The signature covers the authenticator data followed by the SHA-256 of the client
			// data JSON, as WebAuthn assertions require.
			s.update(auth);
			s.update(sha256(client));
			// The requestId from loginstart ties this answer to the login that was started;
			// userHandle is the bytes of "alice".
			return "{\"requestId\":\"" + options.get("requestId").getAsString() + "\",\"credential\":{\"id\":\"" + b64(id) + "\",\"rawId\":\"" + b64(id)
					+ "\",\"type\":\"public-key\",\"clientExtensionResults\":{},\"response\":{\"clientDataJSON\":\"" + b64(client)
					+ "\",\"authenticatorData\":\"" + b64(auth) + "\",\"signature\":\"" + b64(s.sign()) + "\",\"userHandle\":\"" + b64("alice".getBytes()) + "\"}}}";
		}
	}

	static JsonObject json(java.net.http.HttpResponse<String> r) {
		// Fails the test, with the body as the message, unless the status is 200, then parses the
		// body as a JSON object.
		assertEquals(200, r.statusCode(), r.body());
		return JsonParser.parseString(r.body()).getAsJsonObject();
	}

	static Authenticator register() throws Exception {
		Authenticator a = new Authenticator();
		// registerstart needs the user's password; its answer holds the publicKey options and the
		// requestId.
		JsonObject options = json(post("action", "registerstart", "user", "alice", "pwd", "pw"));
		var r = post("action", "registercomplete", "requestid", options.get("requestId").getAsString(), "registerresponse", a.create(options));
		assertEquals(200, r.statusCode(), r.body());
		return a;
	}

	/**
	 * Lists every credential id stored for alice, including those registered by other tests.
	 */
	static List<String> registrations() throws Exception {
		return json(post("action", "requestregistrations", "user", "alice", "pwd", "pw")).getAsJsonArray("registrations").asList().stream()
				.map(e -> e.getAsJsonObject().get("id").getAsString()).collect(Collectors.toList());
	}

	@Test
	void validatesTheUserAndRefusesOthers() throws Exception {
		assertEquals("User \"alice\" validated", post("action", "validate", "user", "alice", "pwd", "pw").body());
		var r = post("action", "validate", "user", "alice", "pwd", "bad");
		// A wrong password gets the same "Unknown user" text as an unknown name.
		assertEquals(500, r.statusCode());
		assertEquals("Unknown user \"alice\"", r.body());
		assertEquals(500, post("action", "validate", "user", "bob", "pwd", "pw").statusCode());
		// A non-ASCII name must come back unchanged through URL encoding and the reply.
		assertEquals("Unknown user \"jörg\"", post("action", "validate", "user", "jörg", "pwd", "pw").body());
		assertEquals("Invalid action: nope", post("action", "nope").body());
		// Empties the database; the finally block restores it because later tests share this file.
		Files.writeString(dir.resolve("users.json"), "{}");
		try {
			r = post("action", "validate", "user", "alice", "pwd", "pw");
			assertEquals(500, r.statusCode());
			assertEquals("No user in database.", r.body());
		} finally {
			Files.writeString(dir.resolve("users.json"), USERS);
		}
	}

	@Test
	void registersAndListsAPasskey() throws Exception {
		Authenticator a = register();
		assertTrue(registrations().contains(b64(a.id)));
		assertTrue(Files.readString(dir.resolve("passkeys.json")).contains(b64(a.id)));
	}

	@Test
	void logsInWithThePasskeyOnly() throws Exception {
		Authenticator a = register();
		// The first attempt is signed with a fresh, unregistered key, so it must fail; it still
		// raises a's counter to 1.
		var r = post("action", "logincomplete", "loginresponse", a.get(json(post("action", "loginstart", "user", "alice")), Authenticator.newKey()));
		assertEquals(500, r.statusCode());
		assertEquals("Invalid Passkey", r.body());
		r = post("action", "logincomplete", "loginresponse", a.get(json(post("action", "loginstart", "user", "alice")), a.key));
		// A successful login answers with a redirect to /login.html, a session cookie in UUID form
		// and a cookie holding the user's email.
		assertEquals(302, r.statusCode(), r.body());
		assertEquals("/login.html", r.headers().firstValue("Location").orElse(null));
		List<String> cookies = r.headers().allValues("Set-Cookie");
		assertTrue(cookies.stream().anyMatch(c -> c.matches("svSession=[0-9a-f-]{36};.*")), cookies.toString());
		assertTrue(cookies.stream().anyMatch(c -> c.startsWith("svEmail=alice;")), cookies.toString());
		// The stored count is 2, the counter of the second, accepted assertion.
		assertTrue(Files.readString(dir.resolve("passkeys.json")).contains("\"signatureCount\":2"));
	}

	@Test
	void deletesAPasskey() throws Exception {
		Authenticator a = register();
		// registerstart without a password is refused.
		assertEquals(500, post("action", "registerstart", "user", "alice").statusCode());
		// A delete with the wrong password fails, and the passkey stays listed.
		assertEquals(500, post("action", "deleteregistrations", "user", "alice", "pwd", "bad", "selectedcredentialids", b64(a.id)).statusCode());
		assertTrue(registrations().contains(b64(a.id)));
		assertEquals(200, post("action", "deleteregistrations", "user", "alice", "pwd", "pw", "selectedcredentialids", b64(a.id)).statusCode());
		assertFalse(registrations().contains(b64(a.id)));
	}
}
