package com.privitra.gateway.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privitra.gateway.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * TOTP two-factor login (RFC 6238: HMAC-SHA1, 30 second steps, 6 digits, the current step
 * and one step either side accepted). The users' keys are kept as Base32 in the JSON file
 * Config.getTwoFAFile(), e.g. {"alice":{"key":"JBSW...","enabled":true}}. A new key stays
 * pending until the user confirms it with a right code.
 */
public class TwoFactorAuth {
	private static final Logger logger = Logger.getLogger(TwoFactorAuth.class.getName());

	/** The user has no key. */
	public static final int STATUS_NONE = 0;
	/** The user has a key that is not confirmed yet. */
	public static final int STATUS_PENDING = 1;
	/** The user has a confirmed key; a code is needed to log in. */
	public static final int STATUS_ENABLED = 2;

	private static final int STEP_SECONDS = 30;
	private static final int KEY_BYTES = 20;
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final SecureRandom random = new SecureRandom();
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private static Map<String, Entry> keys;
	private static Path loadedFrom;

	/** One user's key as stored in the file. */
	private static class Entry {
		String key;
		boolean enabled;
	}

	/**
	 * The user's 2FA status: STATUS_NONE, STATUS_PENDING or STATUS_ENABLED.
	 */
	public static synchronized int getStaus(String user) {
		Entry e;
		try {
			e = load().get(user);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read the 2FA key file", ex);
		}
		return e == null ? STATUS_NONE : e.enabled ? STATUS_ENABLED : STATUS_PENDING;
	}

	/**
	 * A PNG of the QR code that adds the user's key to an authenticator app. Creates a pending
	 * key if the user has none, and reuses a pending one. The image is width x height unless the
	 * QR code needs more room. Refused (IllegalStateException) once the key is enabled, so an
	 * enabled secret is never shown again.
	 */
	public static synchronized byte[] get2FAQRPng(String user, int width, int height, String organization)
			throws NoSuchAlgorithmException, WriterException, IOException {
		Map<String, Entry> map = load();
		Entry e = map.get(user);
		if (e != null && e.enabled) {
			throw new IllegalStateException("2FA is already enabled for " + user);
		}
		if (e == null) {
			byte[] secret = new byte[KEY_BYTES];
			random.nextBytes(secret);
			e = new Entry();
			e.key = base32Encode(secret);
			map.put(user, e);
			save();
			logger.info("Created a 2FA key for " + user);
		}
		boolean hasOrg = organization != null && !organization.isEmpty();
		String label = hasOrg ? uriEncode(organization) + ":" + uriEncode(user) : uriEncode(user);
		String uri = "otpauth://totp/" + label + "?secret=" + e.key + (hasOrg ? "&issuer=" + uriEncode(organization) : "");

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix m = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, width, height, hints);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				img.setRGB(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * With enable, checks code against the user's key and marks the key enabled; without, checks
	 * code against the enabled key and removes it. Answers false for a wrong code or no such key.
	 */
	public static synchronized boolean setTwoFA(String user, boolean enable, String code)
			throws NoSuchAlgorithmException, IOException {
		Map<String, Entry> map = load();
		Entry e = map.get(user);
		if (e == null || (!enable && !e.enabled)) {
			logger.warning("No 2FA key to " + (enable ? "enable" : "disable") + " for " + user);
			return false;
		}
		if (!verify(e.key, code)) {
			logger.warning("Wrong 2FA code for " + user);
			return false;
		}
		if (enable) {
			if (!e.enabled) {
				e.enabled = true;
				save();
				logger.info("Enabled 2FA for " + user);
			}
		} else {
			map.remove(user);
			save();
			logger.info("Disabled 2FA for " + user);
		}
		return true;
	}

	/**
	 * Removes the user's key and writes the key file; with pendingOnly a key that is enabled stays.
	 */
	public static synchronized void delete(String user, boolean pendingOnly) throws IOException {
		Map<String, Entry> map = load();
		Entry e = map.get(user);
		if (e != null && !(pendingOnly && e.enabled)) {
			map.remove(user);
			save();
			logger.info("Deleted the 2FA key of " + user);
		}
	}

	/** Whether code is the TOTP of the Base32 key for the current step or one step either side. */
	private static boolean verify(String key, String code) throws NoSuchAlgorithmException {
		if (code == null || !code.trim().matches("\\d{6}")) {
			return false;
		}
		byte[] given = code.trim().getBytes(StandardCharsets.US_ASCII);
		byte[] secret = base32Decode(key);
		long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
		boolean ok = false;
		for (long s = step - 1; s <= step + 1; s++) {
			ok |= MessageDigest.isEqual(given, totp(secret, s).getBytes(StandardCharsets.US_ASCII));
		}
		return ok;
	}

	/** The 6 digit code of the key for a time step (RFC 4226 dynamic truncation). */
	private static String totp(byte[] secret, long step) throws NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA1");
		try {
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Bad 2FA key", e);
		}
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		int o = h[h.length - 1] & 0x0f;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	/** The keys, read from the key file on first use or when the configured file changes. */
	private static Map<String, Entry> load() throws IOException {
		Path file = Paths.get(Config.getInstance().getTwoFAFile());
		if (keys == null || !file.equals(loadedFrom)) {
			Map<String, Entry> map = null;
			if (Files.exists(file)) {
				String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				map = gson.fromJson(json, new TypeToken<LinkedHashMap<String, Entry>>() {}.getType());
			}
			keys = map == null ? new LinkedHashMap<String, Entry>() : map;
			loadedFrom = file;
		}
		return keys;
	}

	/** Writes the keys to the key file through a temporary file. */
	private static void save() throws IOException {
		Path parent = loadedFrom.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		Path tmp = loadedFrom.resolveSibling(loadedFrom.getFileName() + ".tmp");
		Files.write(tmp, gson.toJson(keys).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, loadedFrom, StandardCopyOption.REPLACE_EXISTING);
	}

	private static String uriEncode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** RFC 4648 Base32 without padding. */
	private static String base32Encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
		}
		return sb.toString();
	}

	/** Decodes Base32; case, padding and spaces are ignored. */
	private static byte[] base32Decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : s.toUpperCase().toCharArray()) {
			int v = BASE32.indexOf(c);
			if (v < 0) {
				if (c == '=' || c == ' ') continue;
				throw new IllegalArgumentException("Not Base32: " + c);
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}
}
