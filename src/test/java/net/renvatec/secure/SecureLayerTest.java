/*
 * Tests the Standard RDP Security layer. layer() builds server security data with a 32-byte server
 * random and a given certificate and loads it into a SecureLayer. generateKeys then derives keys
 * from the client random range(0) and the server random range(100), and seal and unseal use those
 * keys. encryptClientRandom is checked by decrypting its output with a freshly generated 512-bit
 * RSA key.
 */
package net.renvatec.secure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


import com.privitra.tools.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * Standard RDP Security: the session keys of two randoms, the MAC and the RC4 sealing (values of
 * MS-RDPBCGR 5.3.5.1 and 5.3.6.1 computed apart from this code), and the client random under the
 * server's proprietary RSA key.
 */
class SecureLayerTest {
	/**
	 * 32 consecutive byte values; range(100) gives 100 to 131.
	 */
	static byte[] range(int from) {
		byte[] b = new byte[32];
		for (int i = 0; i < 32; i++) {
			b[i] = (byte) (from + i);
		}
		return b;
	}

	/** A layer that encrypts with 128-bit keys, with the server random and certificate given. */
	static SecureLayer layer(byte[] certificate) {
		// Four 32-bit fields (16 bytes), the 32-byte random, then the certificate, whose lengths
		// the last two fields give.
		DataView sc = new DataView(16 + 32 + certificate.length);
		sc.setLittleEndian32(2);
		sc.setLittleEndian32(3);
		sc.setLittleEndian32(32);
		sc.setLittleEndian32(certificate.length);
		sc.setBytes(range(100));
		sc.setBytes(certificate);
		sc.markEnd();
		sc.setPosition(0);
		SecureLayer layer = new SecureLayer(null);
		layer.setServerSecurity(sc);
		return layer;
	}

	@Test
	void keysMacAndSealing() throws Exception {
		// An empty certificate is enough, since the keys are generated directly.
		SecureLayer layer = layer(new byte[0]);
		layer.generateKeys(range(0), range(100));
		byte[] data = "RDP security layer".getBytes(StandardCharsets.US_ASCII);
		// Seals data in place and returns the MAC, so data then holds the ciphertext.
		byte[] mac = layer.seal(data, 0, data.length);
		assertEquals("46aacadc15060e6b", Hex.toHex(mac).toLowerCase());
		assertEquals("7377b3523a0c2a19b5d4d879b6dd21262bdc", Hex.toHex(data).toLowerCase());
	}

	/** A packet whose MAC does not fit its decrypted bytes is refused. */
	@Test
	void wrongMacRefused() throws Exception {
		SecureLayer layer = layer(new byte[0]);
		layer.generateKeys(range(0), range(100));
		// An 8-byte MAC field and 18 data bytes, all zero, which unseal must reject.
		DataView v = new DataView(new byte[8 + 18]);
		assertThrows(CryptoException.class, () -> layer.unseal(v));
	}

	@Test
	void clientRandomUnderProprietaryKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// A 512-bit key gives the 64-byte modulus that the certificate below holds.
		g.initialize(512);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		byte[] modulus = key.getModulus().toByteArray();
		// toByteArray may prepend a sign byte, so only the last 64 bytes are kept.
		modulus = Arrays.copyOfRange(modulus, modulus.length - 64, modulus.length);
		DataView cert = new DataView(200);
		cert.setLittleEndian32(1);
		cert.setLittleEndian32(1);
		cert.setLittleEndian32(1);
		cert.setLittleEndian16(6);
		cert.setLittleEndian16(92);
		cert.setLittleEndian32(0x31415352); // RSA1
		// 64 modulus bytes plus the 8 bytes skipped after them.
		cert.setLittleEndian32(72);
		cert.setLittleEndian32(512);
		cert.setLittleEndian32(63);
		cert.setLittleEndian32(key.getPublicExponent().intValue());
		// Written in reverse, turning the big-endian modulus into little-endian order.
		for (int i = 63; i >= 0; i--) {
			cert.setByte(modulus[i]);
		}
		cert.skipPosition(8);
		cert.markEnd();
		byte[] encrypted = SecureLayer.encryptClientRandom(range(0), cert.copyToByteArray());
		assertEquals(64, encrypted.length);
		// The result is little-endian, so it is reversed to big-endian before BigInteger decrypts
		// it with the private exponent.
		byte[] be = new byte[64];
		for (int i = 0; i < 64; i++) {
			be[i] = encrypted[63 - i];
		}
		byte[] plain = new BigInteger(1, be).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
		byte[] random = new byte[32];
		for (int i = 0; i < 32; i++) {
			// The random was encrypted little-endian, so the plain value's last byte is its first
			// byte.
			random[i] = plain[plain.length - 1 - i];
		}
		assertArrayEquals(range(0), random);
	}
}
