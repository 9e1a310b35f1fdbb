package net.renvatec.secure;

import com.privitra.Rc4Cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.logging.Logger;

import net.renvatec.mcs.McsLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The RDP security layer: the security header of the PDUs, and Standard RDP Security when the
 * server selects protocol 0 (the client random sent under the server's RSA key, the RC4 session
 * keys with their updates every 4096 packets, and the MAC of each packet).
 */
public class SecureLayer {
	private static final Logger logger = Logger.getLogger(SecureLayer.class.getName());
	public static final int SEC_EXCHANGE_PKT = 0x0001, SEC_ENCRYPT = 0x0008, SEC_INFO_PKT = 0x0040,
			SEC_LICENSE_PKT = 0x0080, SEC_LICENSE_ENCRYPT_CS = 0x0200;
	private static final byte[] PAD1 = filled(0x36, 40), PAD2 = filled(0x5c, 48);

	/** Set once the server has issued a licence. */
	public volatile boolean licenceIssued;

	private final McsLayer mcs;
	private final SecureRandom random = new SecureRandom();
	private boolean encrypting;
	private int method, keyLength;
	private byte[] serverRandom, serverCertificate;
	private byte[] clientRandom = new byte[32];
	private byte[] macKey, encryptKey, decryptKey, initialEncryptKey, initialDecryptKey;
	private final Rc4Cipher encryptCipher = new Rc4Cipher(), decryptCipher = new Rc4Cipher();
	private int encryptCount, decryptCount;

	public SecureLayer(McsLayer mcs) {
		this.mcs = mcs;
	}

	private static byte[] filled(int value, int length) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** Whether the packets are encrypted (Standard RDP Security with an encryption method). */
	public boolean isEncrypting() {
		return encrypting;
	}

	/**
	 * Reads the server security data of the MCS Connect-Response (at the encryption method).
	 * Encryption is on when the server chose a method and sent its random and certificate.
	 */
	public void setServerSecurity(DataView data) {
		int method = (int) data.getLittleEndian32();
		data.getLittleEndian32(); // encryption level
		if (method == 0 || data.getAvailableLen() < 8) {
			return;
		}
		int randomLength = (int) data.getLittleEndian32();
		int certificateLength = (int) data.getLittleEndian32();
		serverRandom = data.getBytes(randomLength);
		serverCertificate = data.getBytes(certificateLength);
		this.method = method;
		keyLength = method == 2 ? 16 : 8;
		encrypting = true;
		logger.fine("Standard RDP Security, encryption method " + method);
	}

	/**
	 * Sends the Security Exchange PDU (the client random under the server's public key) and
	 * derives the session keys.
	 */
	public void sendSecurityExchange() throws IOException, CryptoException {
		random.nextBytes(clientRandom);
		byte[] encrypted = encryptClientRandom(clientRandom, serverCertificate);
		DataView view = initDirect(8 + encrypted.length + 8);
		view.setLittleEndian16(SEC_EXCHANGE_PKT);
		view.setLittleEndian16(0);
		view.setLittleEndian32(encrypted.length + 8);
		view.setBytes(encrypted);
		view.skipPosition(8);
		view.markEnd();
		sendDirect(view);
		generateKeys(clientRandom, serverRandom);
	}

	/**
	 * The client random encrypted with the RSA key of the server certificate (proprietary or
	 * X.509 chain), little-endian as the protocol sends it.
	 */
	static byte[] encryptClientRandom(byte[] clientRandom, byte[] certificate) throws CryptoException {
		DataView cert = new DataView(certificate);
		int version = (int) cert.getLittleEndian32() & 0x7fffffff;
		BigInteger modulus, exponent;
		int length;
		if (version == 1) {
			cert.skipPosition(8); // signature and key algorithm
			cert.skipPosition(4); // blob type and length
			if (cert.getLittleEndian32() != 0x31415352) { // RSA1
				throw new CryptoException("Bad server public key");
			}
			int keyLength = (int) cert.getLittleEndian32();
			cert.skipPosition(8); // bit length, data length
			exponent = BigInteger.valueOf(cert.getLittleEndian32());
			length = keyLength - 8;
			modulus = new BigInteger(1, reverse(cert.getBytes(length)));
		} else {
			int count = (int) cert.getLittleEndian32();
			byte[] last = null;
			for (int i = 0; i < count; i++) {
				last = cert.getBytes((int) cert.getLittleEndian32());
			}
			try {
				RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(last)).getPublicKey();
				modulus = key.getModulus();
				exponent = key.getPublicExponent();
				length = (modulus.bitLength() + 7) / 8;
			} catch (GeneralSecurityException | RuntimeException e) {
				throw new CryptoException("Bad server certificate: " + e);
			}
		}
		byte[] c = new BigInteger(1, reverse(clientRandom)).modPow(exponent, modulus).toByteArray();
		byte[] out = new byte[length];
		for (int i = 0; i < Math.min(length, c.length); i++) {
			out[i] = c[c.length - 1 - i];
		}
		return out;
	}

	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/** The MAC, encryption and decryption keys of the client and server randoms (non-FIPS). */
	void generateKeys(byte[] clientRandom, byte[] serverRandom) throws CryptoException {
		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = hash48(preMaster, clientRandom, serverRandom, 'A');
		byte[] blob = hash48(master, clientRandom, serverRandom, 'X');
		macKey = Arrays.copyOf(blob, 16);
		decryptKey = hash16(blob, clientRandom, serverRandom, 16);
		encryptKey = hash16(blob, clientRandom, serverRandom, 32);
		if (keyLength == 8) {
			salt(macKey);
			salt(decryptKey);
			salt(encryptKey);
		}
		initialEncryptKey = encryptKey.clone();
		initialDecryptKey = decryptKey.clone();
		encryptCipher.setKey(Arrays.copyOf(encryptKey, keyLength));
		decryptCipher.setKey(Arrays.copyOf(decryptKey, keyLength));
		encryptCount = decryptCount = 0;
	}

	/** 40-bit keys start with D1 26 9E, 56-bit keys with D1. */
	private void salt(byte[] key) {
		key[0] = (byte) 0xd1;
		if (method == 1) {
			key[1] = 0x26;
			key[2] = (byte) 0x9e;
		}
	}

	private static MessageDigest digest(String name) throws CryptoException {
		try {
			return MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * The 48-byte salted hash: for i in 0..2, MD5(in + SHA1(salt+i repeated i+1 times + in +
	 * salt1 + salt2)); in is 48 bytes, the salts 32.
	 */
	public byte[] hash48(byte[] in, byte[] salt1, byte[] salt2, int salt) throws CryptoException {
		byte[] out = new byte[48];
		MessageDigest sha = digest("SHA-1"), md5 = digest("MD5");
		for (int i = 0; i < 3; i++) {
			byte[] pad = filled(salt + i, i + 1);
			sha.update(pad);
			sha.update(in, 0, 48);
			sha.update(salt1, 0, 32);
			sha.update(salt2, 0, 32);
			md5.update(in, 0, 48);
			md5.update(sha.digest());
			System.arraycopy(md5.digest(), 0, out, i * 16, 16);
		}
		return out;
	}

	/** MD5 of the 16 bytes of in at offset, salt1 and salt2 (32 bytes each). */
	public byte[] hash16(byte[] in, byte[] salt1, byte[] salt2, int offset) throws CryptoException {
		MessageDigest md5 = digest("MD5");
		md5.update(in, offset, 16);
		md5.update(salt1, 0, 32);
		md5.update(salt2, 0, 32);
		return md5.digest();
	}

	/**
	 * The MAC of data: the first signLength bytes of MD5(key + pad2 + SHA1(key + pad1 +
	 * length LE32 + data)), with keyLength bytes of key.
	 */
	public byte[] sign(byte[] key, int keyLength, int signLength, byte[] data, int dataLength) throws CryptoException {
		return sign(key, keyLength, signLength, data, 0, dataLength);
	}

	private byte[] sign(byte[] key, int keyLength, int signLength, byte[] data, int offset, int dataLength)
			throws CryptoException {
		MessageDigest sha = digest("SHA-1"), md5 = digest("MD5");
		sha.update(key, 0, keyLength);
		sha.update(PAD1);
		sha.update(new byte[] { (byte) dataLength, (byte) (dataLength >> 8), (byte) (dataLength >> 16), (byte) (dataLength >> 24) });
		sha.update(data, offset, dataLength);
		md5.update(key, 0, keyLength);
		md5.update(PAD2);
		md5.update(sha.digest());
		return Arrays.copyOf(md5.digest(), signLength);
	}

	/** The next session key after 4096 packets (from the initial and the current key). */
	private byte[] updateKey(byte[] initial, byte[] current) throws CryptoException {
		MessageDigest sha = digest("SHA-1"), md5 = digest("MD5");
		sha.update(initial, 0, keyLength);
		sha.update(PAD1);
		sha.update(current, 0, keyLength);
		md5.update(initial, 0, keyLength);
		md5.update(PAD2);
		md5.update(sha.digest());
		byte[] temp = Arrays.copyOf(md5.digest(), keyLength);
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(temp.clone());
		byte[] next = new byte[16];
		rc4.process(temp, 0, keyLength, next, 0);
		if (keyLength == 8) {
			salt(next);
		}
		return next;
	}

	/** Encrypts length bytes at offset in place and answers the 8-byte MAC of the plain bytes. */
	public synchronized byte[] seal(byte[] data, int offset, int length) throws CryptoException {
		if (encryptCount == 4096) {
			encryptKey = updateKey(initialEncryptKey, encryptKey);
			encryptCipher.setKey(Arrays.copyOf(encryptKey, keyLength));
			encryptCount = 0;
		}
		byte[] mac = sign(macKey, keyLength, 8, data, offset, length);
		encryptCipher.process(data, offset, length, data, offset);
		encryptCount++;
		return mac;
	}

	/** Reads the 8-byte MAC at the position and decrypts the bytes after it in place. */
	public synchronized void unseal(DataView view) throws CryptoException {
		byte[] mac = view.getBytes(8);
		if (decryptCount == 4096) {
			decryptKey = updateKey(initialDecryptKey, decryptKey);
			decryptCipher.setKey(Arrays.copyOf(decryptKey, keyLength));
			decryptCount = 0;
		}
		int offset = view.getPosition(), length = view.getEnd() - offset;
		decryptCipher.process(view.getData(), offset, length, view.getData(), offset);
		decryptCount++;
		if (!Arrays.equals(mac, sign(macKey, keyLength, 8, view.getData(), offset, length))) {
			throw new CryptoException("Wrong MAC of a server packet");
		}
	}

	/** Reads a security header at the position (decrypting what follows) and answers its flags. */
	public int receive(DataView view) throws CryptoException {
		int flags = view.getLittleEndian16();
		view.getLittleEndian16();
		if ((flags & SEC_ENCRYPT) != 0) {
			unseal(view);
		}
		return flags;
	}

	private int headerLength(int flags) {
		return encrypting ? 12 : flags != 0 ? 4 : 0;
	}

	/** A view for a PDU of length bytes with room for the lower headers; the position is at its start. */
	public DataView init(int flags, int length) {
		DataView view = new DataView(McsLayer.HEADER_LENGTH + headerLength(flags) + length);
		view.setPosition(McsLayer.HEADER_LENGTH + headerLength(flags));
		return view;
	}

	/** A view for a PDU that carries its own security header, if any. */
	public DataView initDirect(int length) {
		DataView view = new DataView(McsLayer.HEADER_LENGTH + length);
		view.setPosition(McsLayer.HEADER_LENGTH);
		return view;
	}

	/** Sends a PDU made by init on the I/O channel, encrypted when the layer encrypts. */
	public void send(DataView view, int flags) throws IOException, CryptoException {
		send(view, flags, mcs.ioChannelId);
	}

	/** Sends a PDU made by init on a channel; sealing and sending keep one order. */
	public synchronized void send(DataView view, int flags, int channelId) throws IOException, CryptoException {
		int header = headerLength(flags);
		int end = view.getEnd();
		view.setPosition(McsLayer.HEADER_LENGTH);
		if (encrypting) {
			int offset = McsLayer.HEADER_LENGTH + header;
			byte[] mac = seal(view.getData(), offset, end - offset);
			view.setLittleEndian16(flags | SEC_ENCRYPT);
			view.setLittleEndian16(0);
			view.setBytes(mac);
		} else if (header > 0) {
			view.setLittleEndian16(flags);
			view.setLittleEndian16(0);
		}
		view.setPosition(end);
		mcs.send(view, channelId);
	}

	/** Sends a PDU made by initDirect on the I/O channel as it is. */
	public void sendDirect(DataView view) throws IOException {
		mcs.send(view, mcs.ioChannelId);
	}
}
