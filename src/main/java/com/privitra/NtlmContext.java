package com.privitra;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import net.renvatec.utils.DataView;

/**
 * NTLMv2 client context of CredSSP (MS-NLMP): builds the negotiate and authenticate messages
 * (extended session security, key exchange, MIC), then seals, signs and checks messages with the
 * session keys; each direction has its own RC4 stream and sequence number.
 */
public class NtlmContext {
	/** Flags the challenge must grant: 128-bit keys, key exchange, extended session security, seal, sign. */
	private static final int REQUIRED_FLAGS = 0x20000000 | 0x40000000 | 0x00080000 | 0x20 | 0x10;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Target name of the server's challenge. */
	public String targetName;
	public String userName;
	public String domain;
	/** RC4 stream of the server-to-client sealing key. */
	public Rc4Cipher unsealCipher;

	private final String password;
	private final String workstation;
	/** Client challenge, random session key and time (FILETIME, used when the challenge has none); tests fix them. */
	byte[] clientChallenge = random(8);
	byte[] randomSessionKey = random(16);
	long time = (System.currentTimeMillis() + 11644473600000L) * 10000;

	private Rc4Cipher sealCipher;
	private byte[] signKey;
	private byte[] verifyKey;
	private int sendSequence;
	private int receiveSequence;

	/** A context for the user of the domain, with the password and the client host name. */
	public NtlmContext(String domain, String user, String password, String host) {
		this.domain = domain;
		this.userName = user;
		this.password = password;
		this.workstation = host;
	}

	/** The NEGOTIATE message. */
	public static byte[] createNegotiateMessage() {
		return new NtlmNegotiateMessage().encode().copyToByteArray();
	}

	/** The AUTHENTICATE message answering the challenge; negotiate is the message sent before (for the MIC). */
	public byte[] createAuthenticateMessage(byte[] challenge, byte[] negotiate)
			throws CredSspException, UnsupportedEncodingException {
		NtlmChallengeMessage server = readChallenge(challenge);
		// MS-NLMP 3.1.5.1.2: with a server timestamp the client sends a MIC and no LM response
		boolean mic = server.targetInfo.hasTimestamp();
		AvPairList info = new AvPairList(server.targetInfo);
		if (mic) {
			info.addFlag((byte) 2);
		}
		info.addEndMarker();
		DataView blob = new DataView(256);
		blob.setLittleEndian64(0x0101);
		blob.setLittleEndian64(server.timestamp);
		blob.setBytes(clientChallenge);
		blob.setLittleEndian32(0);
		for (AvPair pair : info.pairs) {
			blob.setLittleEndian16(pair.type);
			blob.setLittleEndian16(pair.getValueLength());
			blob.setBytes(pair.value == null ? new byte[0] : pair.value);
		}
		blob.setLittleEndian32(0);
		byte[] temp = blob.copyToByteArray();

		byte[] responseKey = ntowfV2(password, userName, domain);
		byte[] ntProof = hmac(responseKey, server.serverChallenge, temp);
		byte[] sessionBaseKey = hmac(responseKey, ntProof);
		byte[] encryptedKey = new byte[16];
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(sessionBaseKey);
		rc4.process(randomSessionKey, 0, 16, encryptedKey, 0);

		NtlmAuthenticateMessage message = new NtlmAuthenticateMessage();
		message.flags = server.flags;
		message.domain = domain;
		message.user = userName;
		message.workstation = workstation;
		message.lmResponse = mic ? new byte[24]
				: concat(hmac(responseKey, server.serverChallenge, clientChallenge), clientChallenge);
		message.ntResponse = new NtlmPayload();
		message.ntResponse.ntProof = ntProof;
		message.ntResponse.blob = temp;
		message.encryptedRandomSessionKey = encryptedKey;
		message.mic = mic ? new byte[16] : null;
		byte[] out = message.encode().copyToByteArray();
		if (mic) {
			System.arraycopy(hmac(randomSessionKey, negotiate, challenge, out), 0, out, 72, 16);
		}
		initKeys(randomSessionKey, true);
		return out;
	}

	/** Seals len bytes of in into out after its 16-byte signature room. */
	public void seal(byte[] in, byte[] out, int len) {
		sealCipher.process(in, 0, len, out, 16);
	}

	/** The 16-byte signature of len bytes of in; call it after seal, which runs the same RC4 stream first. */
	public byte[] sign(byte[] in, int len) {
		return signature(signKey, sealCipher, sendSequence++, in, 0, len);
	}

	/** Checks the server's signature (first 16 bytes of signature) over len unsealed bytes after it in data. */
	public void verifySignature(byte[] data, int len, byte[] signature) throws CredSspException {
		byte[] expected = signature(verifyKey, unsealCipher, receiveSequence++, data, 16, len);
		if (!MessageDigest.isEqual(expected, Arrays.copyOf(signature, 16))) {
			throw new CredSspException("Invalid NTLM signature from the server");
		}
	}

	/** Sets the signing and sealing keys of the exported session key, as the client or as the server. */
	void initKeys(byte[] exportedKey, boolean client) {
		String out = client ? "client-to-server" : "server-to-client";
		String in = client ? "server-to-client" : "client-to-server";
		signKey = deriveKey(exportedKey, out, "signing");
		verifyKey = deriveKey(exportedKey, in, "signing");
		sealCipher = new Rc4Cipher();
		sealCipher.setKey(deriveKey(exportedKey, out, "sealing"));
		unsealCipher = new Rc4Cipher();
		unsealCipher.setKey(deriveKey(exportedKey, in, "sealing"));
		sendSequence = 0;
		receiveSequence = 0;
	}

	/** NTOWFv2 (the NTLMv2 response key) of the password, user and domain. */
	static byte[] ntowfV2(String password, String user, String domain) {
		byte[] ntHash = hash(new MD4Digest(), utf16(password));
		return hmac(ntHash, utf16((user == null ? "" : user).toUpperCase(Locale.ROOT) + (domain == null ? "" : domain)));
	}

	private NtlmChallengeMessage readChallenge(byte[] challenge) throws CredSspException {
		DataView in = new DataView(challenge);
		if (NtlmMessage.readHeader(in) != 2) {
			throw new CredSspException("NTLM CHALLENGE message expected");
		}
		NtlmChallengeMessage server = new NtlmChallengeMessage();
		int nameLength = in.getLittleEndian16();
		in.skipPosition(2);
		int nameOffset = (int) in.getLittleEndian32();
		server.flags = (int) in.getLittleEndian32();
		server.serverChallenge = in.getBytes(8);
		in.skipPosition(8);
		int infoLength = in.getLittleEndian16();
		in.skipPosition(2);
		int infoEnd = (int) in.getLittleEndian32() + infoLength;
		if ((server.flags & REQUIRED_FLAGS) != REQUIRED_FLAGS) {
			throw new CredSspException("NTLM server lacks required flags: 0x" + Integer.toHexString(server.flags));
		}
		in.setPosition(nameOffset);
		server.targetName = targetName = in.getUnicodeString(nameLength);
		in.setPosition(infoEnd - infoLength);
		while (in.getPosition() < infoEnd) {
			AvPair pair = AvPair.read(in);
			server.targetInfo.pairs.add(pair);
		}
		AvPair timestamp = server.targetInfo.findPair(7);
		server.timestamp = timestamp == null ? time : new DataView(timestamp.value).getLittleEndian64();
		return server;
	}

	/** Version 1, the first 8 bytes of HMAC-MD5(key, sequence, message) encrypted by rc4, the sequence. */
	private static byte[] signature(byte[] key, Rc4Cipher rc4, int sequence, byte[] data, int offset, int len) {
		DataView out = new DataView(16);
		out.setLittleEndian32(1);
		out.skipPosition(8);
		out.setLittleEndian32(sequence);
		byte[] result = out.getData();
		byte[] checksum = hmac(key, Arrays.copyOfRange(result, 12, 16), Arrays.copyOfRange(data, offset, offset + len));
		rc4.process(checksum, 0, 8, result, 4);
		return result;
	}

	private static byte[] deriveKey(byte[] exportedKey, String direction, String use) {
		String magic = "session key to " + direction + " " + use + " key magic constant\0";
		return hash(new MD5Digest(), exportedKey, magic.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] hmac(byte[] key, byte[]... parts) {
		HMac mac = new HMac(new MD5Digest());
		mac.init(new KeyParameter(key));
		for (byte[] part : parts) {
			mac.update(part, 0, part.length);
		}
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] hash(Digest digest, byte[]... parts) {
		for (byte[] part : parts) {
			digest.update(part, 0, part.length);
		}
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] utf16(String s) {
		return (s == null ? "" : s).getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
