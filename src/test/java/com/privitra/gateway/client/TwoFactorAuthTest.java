/*
 * Exercises TwoFactorAuth against a key file in a fresh temporary directory for each test. The
 * tests check the QR image and the pending, enabled and deleted states, and read the stored
 * entries straight from the JSON file. The expected one-time codes are computed independently by
 * totp from the stored Base32 key.
 */
package com.privitra.gateway.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privitra.gateway.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TwoFactorAuthTest {
	@TempDir
	Path dir;
	Path keyFile;

	@BeforeEach
	void setUp() throws Exception {
		keyFile = dir.resolve("twofa.json");
		Path conf = dir.resolve("gateway.conf");
		// Backslashes become slashes, so the path written into the config holds none.
		Files.write(conf, ("twoFAFile = " + keyFile.toString().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));
		// Loaded before each test, so every test starts from its own empty key file.
		Config.load(conf);
	}

	@Test
	void qrPngCreatesPendingKey() throws Exception {
		byte[] png = TwoFactorAuth.get2FAQRPng("alice", 200, 200, "Acme Org");
		// The first eight bytes must be the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, Arrays.copyOf(png, 8));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(200, img.getWidth());
		assertEquals(200, img.getHeight());
		assertEquals(TwoFactorAuth.STATUS_PENDING, TwoFactorAuth.getStaus("alice"));
		String key = secret("alice");
		TwoFactorAuth.get2FAQRPng("alice", 200, 200, "Acme Org");
		assertEquals(key, secret("alice"), "a pending key is reused");
		assertEquals(TwoFactorAuth.STATUS_NONE, TwoFactorAuth.getStaus("nobody"));
	}

	@Test
	void enableWithCodeThenDisableAndDelete() throws Exception {
		TwoFactorAuth.get2FAQRPng("bob", 200, 200, "Acme");
		long step = System.currentTimeMillis() / 30000;
		String right = totp(secret("bob"), step);
		String wrong = right;
		// Steps up from the right code, modulo 1000000, until the candidate differs from the codes
		// of the current and both neighbouring steps; e.g. right 999999 yields 000000. It stays
		// wrong even if one step of drift is allowed.
		for (int i = 1; Arrays.asList(right, totp(secret("bob"), step - 1), totp(secret("bob"), step + 1)).contains(wrong); i++) {
			wrong = String.format("%06d", (Integer.parseInt(right) + i) % 1000000);
		}
		assertFalse(TwoFactorAuth.setTwoFA("bob", true, wrong));
		assertFalse(TwoFactorAuth.setTwoFA("bob", true, null));
		assertEquals(TwoFactorAuth.STATUS_PENDING, TwoFactorAuth.getStaus("bob"));

		assertTrue(TwoFactorAuth.setTwoFA("bob", true, right));
		assertEquals(TwoFactorAuth.STATUS_ENABLED, TwoFactorAuth.getStaus("bob"));
		assertTrue(entry("bob").get("enabled").getAsBoolean());

		assertFalse(TwoFactorAuth.setTwoFA("bob", false, wrong));
		assertTrue(TwoFactorAuth.setTwoFA("bob", false, right));
		assertEquals(TwoFactorAuth.STATUS_NONE, TwoFactorAuth.getStaus("bob"));

		TwoFactorAuth.get2FAQRPng("bob", 200, 200, "Acme");
		// Removes the pending key; the file must no longer hold an entry for bob.
		TwoFactorAuth.delete("bob", true);
		assertEquals(TwoFactorAuth.STATUS_NONE, TwoFactorAuth.getStaus("bob"));
		assertFalse(JsonParser.parseString(Files.readString(keyFile)).getAsJsonObject().has("bob"));
	}

	private JsonObject entry(String user) throws Exception {
		return JsonParser.parseString(Files.readString(keyFile)).getAsJsonObject().getAsJsonObject(user);
	}

	private String secret(String user) throws Exception {
		return entry(user).get("key").getAsString();
	}

	/** RFC 6238 code of a Base32 secret for a 30 s step. */
	public static String totp(String base32, long step) throws Exception {
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : base32.toCharArray()) {
			// Each character adds 5 bits, and a byte is emitted whenever 8 or more are held; bits
			// left over at the end are dropped. High bits lost to int overflow never matter, as at
			// most the lowest 12 are read.
			buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			bits += 5;
			if (bits >= 8) {
				key.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
		// The step is the message, as 8 big-endian bytes.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		// Dynamic truncation: the low nibble of the last byte picks 4 bytes whose top bit is
		// cleared, and the value mod 1000000 gives 6 zero-padded digits.
		int o = h[h.length - 1] & 0x0f;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}
}
