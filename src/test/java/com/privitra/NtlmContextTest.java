/*
 * Checks the NTLMv2 client context against the worked example of MS-NLMP and against itself. A
 * fixed CHALLENGE message, with room for one extra AV pair, is answered by
 * createAuthenticateMessage. The security buffers of the result are read through their length and
 * offset fields. For sealing, a client and a server context share one session key, and the test
 * checks that messages pass both ways in order and that a changed byte is refused.
 */
package com.privitra;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class NtlmContextTest {
	/** CHALLENGE_MESSAGE of MS-NLMP 4.2.4.3; %s is the timestamp pair or nothing. */
	static final String CHALLENGE = "4e544c4d53535000020000000c000c003800000033828ae20123456789abcdef0000000000000000"
			+ "%s00%s0044000000060070170000000f530065007200760065007200"
			+ "02000c0044006f006d00610069006e0001000c00530065007200760065007200%s00000000";

	@Test
	void matchesTheNtlmV2ExampleOfTheSpec() throws Exception {
		assertArrayEquals(Hex.decode("0cf446880e611facb7821b2f543912ed"), NtlmContext.ntowfV2("Password", "User", "Domain"));
		NtlmContext context = specContext();
		byte[] auth = context.createAuthenticateMessage(challenge(""), NtlmContext.createNegotiateMessage());
		assertEquals("Server", context.targetName);
		// Offsets 12, 20 and 52 hold the descriptors of the LM response, the NT response and the
		// encrypted session key; the example fixes only the first 16 NT bytes.
		assertArrayEquals(Hex.decode("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"), field(auth, 12));
		assertArrayEquals(Hex.decode("68cd0ab851e51c96aabc927bebef6a1c"), Arrays.copyOf(field(auth, 20), 16));
		assertArrayEquals(Hex.decode("c5dad2544fc9799094ce1ce90bc9d03e"), field(auth, 52));
		assertArrayEquals(Hex.decode("010000007fb38ec5c55d49760000000054e50165bf1936dc996020c1811b0f06fb5f"),
				send(context, "Plaintext"));
	}

	@Test
	void serverTimestampGivesMicAndNoLmResponse() throws Exception {
		byte[] challenge = challenge("07000800f0debc9a78563412");
		byte[] negotiate = NtlmContext.createNegotiateMessage();
		byte[] auth = specContext().createAuthenticateMessage(challenge, negotiate);
		// With the extra pair present, the LM response is sent as 24 zero bytes.
		assertArrayEquals(new byte[24], field(auth, 12));
		String blob = Hex.toHexString(field(auth, 20));
		// Hex digits 48 to 64 are NT response bytes 24 to 31; they must equal the last eight bytes
		// of the inserted pair.
		assertEquals("f0debc9a78563412", blob.substring(48, 64));
		assertEquals("06000400" + "02000000", blob.substring(blob.length() - 32, blob.length() - 16));
		byte[] mic = Arrays.copyOfRange(auth, 72, 88);
		// The MIC at bytes 72 to 87 is zeroed, then recomputed as HMAC-MD5 under specContext's
		// random session key over negotiate, challenge and authenticate, in that order.
		Arrays.fill(auth, 72, 88, (byte) 0);
		HMac hmac = new HMac(new MD5Digest());
		hmac.init(new KeyParameter(Hex.decode("55555555555555555555555555555555")));
		for (byte[] part : new byte[][] { negotiate, challenge, auth }) {
			hmac.update(part, 0, part.length);
		}
		byte[] expected = new byte[16];
		hmac.doFinal(expected, 0);
		assertArrayEquals(expected, mic);
	}

	@Test
	void challengeWithoutKeyExchangeIsRefused() {
		byte[] challenge = challenge("");
		// Overwrites the top byte of the challenge's flag word at offsets 20 to 23; the reply must
		// then be refused.
		challenge[23] = (byte) 0xa2;
		assertThrows(CredSspException.class, () -> specContext().createAuthenticateMessage(challenge, new byte[0]));
	}

	@Test
	void sealedMessagesPassBothWaysAndTamperingIsRefused() throws Exception {
		NtlmContext client = new NtlmContext("", "u", "p", "h");
		NtlmContext server = new NtlmContext("", "u", "p", "h");
		client.initKeys(Hex.decode("00112233445566778899aabbccddeeff"), true);
		server.initKeys(Hex.decode("00112233445566778899aabbccddeeff"), false);
		assertEquals("one", receive(server, send(client, "one")));
		assertEquals("two", receive(server, send(client, "two")));
		byte[] back = send(server, "back");
		// Byte 12 is the low byte of the signature's sequence number; the server's own count
		// starts at 0 though it has already received two messages.
		assertEquals(0, back[12]);
		assertEquals("back", receive(client, back));
		byte[] tampered = send(client, "three");
		// Byte 6 lies in the signature's checksum, so verification must fail.
		tampered[6] ^= 1;
		assertThrows(CredSspException.class, () -> receive(server, tampered));
	}

	/** The context of MS-NLMP 4.2.1: client challenge aa.., random session key 55.., time 0. */
	static NtlmContext specContext() {
		NtlmContext context = new NtlmContext("Domain", "User", "Password", "COMPUTER");
		context.clientChallenge = Hex.decode("aaaaaaaaaaaaaaaa");
		context.randomSessionKey = Hex.decode("55555555555555555555555555555555");
		context.time = 0;
		return context;
	}

	static byte[] challenge(String pair) {
		// Two hex digits per byte: an empty pair keeps 36 (0x24), and a 24-digit pair adds 12,
		// giving 48 (0x30), written into both length fields.
		String length = String.format("%02x", 36 + pair.length() / 2);
		return Hex.decode(String.format(CHALLENGE, length, length, pair));
	}

	/** The payload named by the length/offset fields at offset of the message. */
	static byte[] field(byte[] message, int offset) {
		// Length sits in bytes 0-1 and offset in bytes 4-5, both little-endian; e.g. 18 00 .. 48
		// 00 copies 24 bytes from 72. Only the low two offset bytes are read.
		int start = (message[offset + 4] & 0xff) | (message[offset + 5] & 0xff) << 8;
		return Arrays.copyOfRange(message, start, start + (message[offset] & 0xff) + ((message[offset + 1] & 0xff) << 8));
	}

	static byte[] send(NtlmContext context, String text) {
		byte[] plain = text.getBytes(UTF_16LE);
		byte[] out = new byte[16 + plain.length];
		// Sealing comes first and signing after, so both RC4 streams advance in the order receive
		// undoes.
		context.seal(plain, out, plain.length);
		System.arraycopy(context.sign(plain, plain.length), 0, out, 0, 16);
		return out;
	}

	static String receive(NtlmContext context, byte[] message) throws CredSspException {
		// Decrypts the payload in place, then checks the 16-byte signature in front, the reverse
		// of send.
		context.unsealCipher.process(message, 16, message.length - 16, message, 16);
		context.verifySignature(message, message.length - 16, message);
		return new String(message, 16, message.length - 16, UTF_16LE);
	}
}
