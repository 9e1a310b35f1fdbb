/*
 * Tests the gateway's handling of Remote Credential Guard calls on a Kerberos session's
 * AuthRedirection dynamic channel, using the sealed context of the CredSSP acceptor stub. start()
 * logs a session on through the stub, checks the logon it reported, then moves that session's
 * channel into a fresh DynamicChannelManager whose MCS sends are collected in sent. Each test
 * builds a call's fields with le, key and asn1; call() seals them, feeds them to that manager and
 * opens the answer it sent. The tests share stub, dvc, sent and KEY; each call removes the answer
 * it reads, so an answer left in sent would be read by the next call.
 */
package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.DynamicChannelManager;
import com.privitra.EncryptedData;
import com.privitra.EncryptionKey;
import com.privitra.GatewayRuntime;
import com.privitra.KerberosApReply;
import com.privitra.KerberosCrypto;
import com.privitra.PayloadBuffer;
import com.privitra.RdpSessionRunner;
import com.privitra.TsCredentials;
import com.privitra.VirtualChannelHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.McsLayer;
import net.renvatec.utils.DataView;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import credssp.CredSspAcceptorStub;
import vsphere.VSphereStub;

/**
 * Remote Credential Guard (MS-RDPEAR) on a session that logged on with Kerberos (the KDC of
 * .ci/start-kdc, the CredSSP acceptor stand-in) with remoteGuard=true, whose logon sends the
 * tickets, not the password: the test is the server, its calls sealed with the acceptor's context
 * go through the session's drdynvc channel, the answers are opened with it and checked with the
 * call's key.
 */
class RemoteGuardTest {
	static final HexFormat HEX = HexFormat.of();
	/**
	 * Used both to find the session's channel and to open it again on the new manager.
	 */
	static final String NAME = "Microsoft::Windows::RDS::AuthRedirection";
	@TempDir
	static Path dir;
	static CredSspAcceptorStub stub;
	static DynamicChannelManager dvc;
	/**
	 * Filled by the overridden sendChannelData; call() looks at it right after dvc.process, so it
	 * only sees answers sent during that call.
	 */
	static final List<byte[]> sent = new ArrayList<byte[]>();
	/**
	 * Set in start() to a random key of type 18; every call's key block and every check in the
	 * tests use it.
	 */
	static final EncryptionKey KEY = new EncryptionKey();

	@BeforeAll
	static void start() throws Exception {
		// RdpHandlerTest.start() is called directly here rather than by JUnit, so its
		// configuration files are written into this class's temp directory.
		RdpHandlerTest.dir = dir;
		RdpHandlerTest.start();
		// Registering RDPTEST again sends the handler path to RdpChannelsTest.Live, whose static
		// last field the loop below waits on.
		HandlerManager.register("RDPTEST", RdpChannelsTest.Live.class);
		RdpHandlerTest.assumeServer(8888);
		stub = new CredSspAcceptorStub(0, VSphereStub.makeKeyStore(dir), "TERMSRV/127.0.0.1@GW.TEST", KerberosLogonTest.KDC.resolve("termsrv.keytab"));
		// Cleared first so the wait below sees this session's handler and not one left from an
		// earlier test class.
		RdpChannelsTest.Live.last = null;
		RdpHandlerTest.Client.open("server=127.0.0.1&port=" + stub.getPort() + "&user=gwkrb&pwd=gwkrb-pw&remoteGuard=true" + KerberosLogonTest.KERBEROS);
		while (RdpChannelsTest.Live.last == null) {
			Thread.sleep(10);
		}
		RdpSessionRunner runner = (RdpSessionRunner) RdpChannelsTest.Live.last.getRunner();
		// get() throws if the runner has no DynamicChannelManager among its channels.
		DynamicChannelManager session = (DynamicChannelManager) runner.channels.stream().filter(c -> c instanceof DynamicChannelManager).findFirst().get();
		VirtualChannelHandler channel = session.findChannelByName(NAME);
		// poll gives null after 20 seconds, which fails this check.
		assertEquals("credType 6: package Kerberos, logon type 10, service ticket TERMSRV/127.0.0.1@GW.TEST of the accepted AP request, "
				+ "KRB-CRED ticket krbtgt/GW.TEST@GW.TEST of gwkrb@GW.TEST", stub.logons.poll(20, TimeUnit.SECONDS));
		// Waits at most 20 seconds; the channel is used whether or not the runner has ended.
		runner.join(20000);
		// the stand-in ends the connection after CredSSP, which closes the session's channels: the
		// session's AuthRedirection channel goes on in a manager whose sends the test keeps
		dvc = new DynamicChannelManager();
		dvc.addChannel(channel);
		// the server's MCS layer is gone with the stand-in: the channel's sends are kept here
		Field mcs = AbstractChannel.class.getDeclaredField("mcs");
		mcs.setAccessible(true);
		mcs.set(dvc, new McsLayer(null, List.of()) {
			@Override
			public void sendChannelData(AbstractChannel channel, byte[] data, int offset, int length) {
				// A copy is kept so that later reuse of data by the caller cannot change the
				// recorded bytes.
				sent.add(Arrays.copyOfRange(data, offset, offset + length));
			}
		});
		// The manager's reply to this open is checked and removed, so every test starts with sent
		// empty.
		dvc.process(new DataView(HEX.parseHex("1003" + HEX.formatHex(NAME.getBytes(StandardCharsets.US_ASCII)) + "00")));
		assertEquals("100300000000", HEX.formatHex(sent.remove(0)));
		KEY.keyType = 18;
		KEY.keyValue = KerberosCrypto.randomKey(18).keyValue;
	}

	@AfterAll
	static void stop() throws Exception {
		if (stub != null) {
			stub.stop();
		}
		GatewayRuntime.stop();
	}

	/** Little-endian words (4 bytes, or 2 for a Short), byte arrays padded to 4. */
	static byte[] le(Object... parts) {
		// A fixed 4096-byte buffer: a longer call overflows it and throws.
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (Object p : parts) {
			// Any part that is neither a Short nor a byte array is cast to Integer, so a Long
			// would throw ClassCastException.
			if (p instanceof Short) {
				b.putShort((Short) p);
			} else if (p instanceof byte[]) {
				byte[] a = (byte[]) p;
				// Example: a 5-byte array gets (4 - 1) % 4 = 3 zero bytes; a 4-byte array gets (4
				// - 0) % 4 = 0.
				b.put(a).put(new byte[(4 - a.length % 4) % 4]);
			} else {
				b.putInt((Integer) p);
			}
		}
		// Only the bytes written so far are returned.
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A key block of a call. */
	static byte[] key(EncryptionKey k) {
		return le(0, k.keyType, k.keyValue.length, 0, k.keyValue.length, k.keyValue);
	}

	/** A DER block (type, length, pointer, count, bytes). */
	static byte[] asn1(int type, byte[] der) {
		// Example: a 5-byte DER gives 16 bytes of words, the 5 bytes and 3 bytes of padding, 24 in
		// all.
		return le(type, der.length, 0x20004, der.length, der);
	}

	/**
	 * Sends a Kerberos call (its id and fields, after the packet's first fields) as the server does
	 * and answers the body of the answer, or null when none came.
	 */
	static byte[] call(int id, byte[] fields, DERTaggedObject... first) throws Exception {
		// The id is written twice as 16-bit values after two words.
		byte[] body = concat(le(0x20000, 0, (short) id, (short) id), fields);
		// Extra tags go before the package name and the buffer, as in the version test, which adds
		// tag 0.
		List<DERTaggedObject> tags = new ArrayList<DERTaggedObject>(List.of(first));
		tags.add(new DERTaggedObject(1, new DEROctetString("Kerberos".getBytes(StandardCharsets.UTF_16LE))));
		// The magic fills the first 16 bytes and 16 zero bytes follow, so the body starts at 32,
		// the offset the answer's body is read from.
		tags.add(new DERTaggedObject(2, new DEROctetString(concat(PayloadBuffer.HEADER_MAGIC, new byte[16], body))));
		byte[] inner = new DERSequence(tags.toArray(new DERTaggedObject[0])).getEncoded();
		byte[] sealed = stub.context.wrap(inner, 0, inner.length, new MessageProp(0, true));
		// The six-byte prefix and five words (26 bytes) come before the sealed token; answers
		// carry the same prefix, so they are opened from offset 26.
		dvc.process(new DataView(concat(HEX.parseHex("3003c8c3ac4e"), le(sealed.length, 0, 0, 0, 0), sealed)));
		if (sent.isEmpty()) {
			return null;
		}
		byte[] answer = sent.remove(0);
		assertEquals("3003c8c3ac4e", HEX.formatHex(answer, 0, 6));
		byte[] opened = stub.context.unwrap(answer, 26, answer.length - 26, new MessageProp(0, true));
		ASN1Sequence packet = ASN1Sequence.getInstance(opened);
		assertEquals("Kerberos", new String(octets(packet, 0), StandardCharsets.UTF_16LE));
		byte[] buffer = octets(packet, 1);
		assertArrayEquals(PayloadBuffer.HEADER_MAGIC, Arrays.copyOf(buffer, 16));
		byte[] result = Arrays.copyOfRange(buffer, 32, buffer.length);
		// The first 20 bytes of the answer's body must repeat the call's id in these places.
		assertEquals(HEX.formatHex(le(0x20000, 0, (short) id, (short) 0, 0, (short) id, (short) 0)), HEX.formatHex(result, 0, 20));
		return result;
	}

	static byte[] octets(ASN1Sequence s, int i) {
		return ASN1OctetString.getInstance((ASN1TaggedObject) s.getObjectAt(i), true).getOctets();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.writeBytes(p);
		}
		return b.toByteArray();
	}

	/** The DER the answer carries at the offset (its length in the word 12 bytes before it). */
	static byte[] der(byte[] answer, int offset) {
		// The length is read as a little-endian word from the four bytes just before offset.
		int n = ByteBuffer.wrap(answer, offset - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return Arrays.copyOfRange(answer, offset, offset + n);
	}

	@Test
	void ticketLogonLayout() {
		// Fixed bytes for a two-byte and a one-byte input; any change to the layout ticketLogon
		// writes changes this string.
		assertEquals("0a000000020000000200000001000000" + "20000000000000002200000000000000" + "0102" + "03",
				HEX.formatHex(TsCredentials.ticketLogon(new byte[] { 1, 2 }, new byte[] { 3 })));
	}

	@Test
	void negotiatesTheVersionOverTheSessionsChannel() throws Exception {
		byte[] answer = call(0x100, le(1));
		assertEquals(24, answer.length);
		// with the package type (tag 0) before the name
		assertEquals(24, call(0x100, le(1), new DERTaggedObject(0, new ASN1Integer(10))).length);
	}

	@Test
	void computesTheTgsChecksumAndEncryptsAuthorizationData() throws Exception {
		byte[] reqBody = HEX.parseHex("3003020105");
		// The checksum is worked out again with the same type, key and usage and must equal the
		// one in the answer.
		byte[] answer = call(0x106, concat(le(0, 0, 16), asn1(0, reqBody), key(KEY)));
		ASN1Sequence sum = ASN1Sequence.getInstance(der(answer, 36));
		assertArrayEquals(KerberosCrypto.checksum(16, reqBody, KEY.keyValue, 6), octets(sum, 1));
		byte[] adata = HEX.parseHex("3000");
		// The answer's encrypted data must open with KEY and usage 5, the word the call began
		// with.
		answer = call(0x107, concat(le(5, 0, 0), key(KEY), le(0, adata.length, 0, adata.length, adata)));
		EncryptedData enc = new EncryptedData();
		enc.parse(der(answer, 36));
		assertArrayEquals(adata, KerberosCrypto.decrypt(enc.cipher, KEY, 5));
	}

	@Test
	void createsTheApRequestAuthenticator() throws Exception {
		byte[] name = "gwkrb".getBytes(StandardCharsets.UTF_16LE), realm = "GW.TEST".getBytes(StandardCharsets.UTF_16LE);
		byte[] answer = call(0x103, concat(le(0, 42, 0, 0, 0, 1, 0, 0, 7), key(KEY), le((short) 1, (short) 1, 0, 1),
				le((short) name.length, (short) name.length, 0, 0, 0, 0), name, le((short) realm.length, (short) realm.length, 0, 0, 0, 0), realm,
				le(0, 0), key(KEY)));
		EncryptedData enc = new EncryptedData();
		enc.parse(der(answer, 52));
		// Usage 7 is also the last of the call's first words.
		byte[] authenticator = KerberosCrypto.decrypt(enc.cipher, KEY, 7);
		// ISO-8859-1 maps each byte to one char, so the name, the realm and the key bytes can be
		// found as text.
		String text = new String(authenticator, StandardCharsets.ISO_8859_1);
		assertEquals(0x62, authenticator[0] & 0xff);
		assertTrue(text.contains("GW.TEST") && text.contains("gwkrb") && text.contains(new String(KEY.keyValue, StandardCharsets.ISO_8859_1)), text);
	}

	@Test
	void decryptsKdcReplyBodiesAndApReplies() throws Exception {
		byte[] plain = HEX.parseHex("7a03020101");
		byte[] answer = call(0x105, concat(le(0, 0, 0, 25, 8), asn1(0, KerberosCrypto.encrypt(plain, KEY, KeyUsage.TGS_REP_ENCPART_SESSKEY).encode()), key(KEY)));
		// The answer's DER must be the plaintext that was encrypted for the call.
		assertArrayEquals(plain, der(answer, 40));
		answer = call(0x104, concat(le(0, 0), asn1(0, KerberosCrypto.encrypt(plain, KEY, KeyUsage.AP_REP_ENCPART).encode()), key(KEY)));
		assertArrayEquals(plain, der(answer, 36));
	}

	@Test
	void packsTheApReply() throws Exception {
		byte[] part = HEX.parseHex("7b073005a003020101");
		byte[] apRep = HEX.parseHex("6f1a3018a003020105a10302010fa20c300aa003020112a2030401ff");
		byte[] answer = call(0x108, concat(le(0, 0, 0), asn1(0, apRep), le(0, part.length, 0, part.length, part), key(KEY)));
		KerberosApReply reply = new KerberosApReply();
		byte[] packed = der(answer, 32);
		reply.decodeBody(packed);
		// the size, a fixed word, the size, the reply padded to 4, the whole to 8
		assertEquals(32 + packed.length + 7 & ~7, answer.length, "length of the reply " + packed.length);
		assertEquals(15, reply.messageType);
		// The reply's encrypted part must open with KEY under usage 12.
		assertArrayEquals(part, KerberosCrypto.decrypt(reply.encryptedAuthPart.cipher, KEY, 12));
	}

	@Test
	void unknownCallsGetNoAnswerAndForeignPayloadsAreRefused() throws Exception {
		// An unknown id makes the manager send nothing, so call returns null.
		assertEquals(null, call(0x109, le(0)));
		byte[] plain = le(1, 2, 3, 4, 5, 6, 7, 8);
		// A payload that is not a sealed token makes process throw IOException.
		assertThrows(IOException.class, () -> dvc.process(new DataView(concat(HEX.parseHex("3003c8c3ac4e"), le(32, 0, 0, 0, 0), plain))));
		assertThrows(IOException.class, () -> dvc.process(new DataView(concat(HEX.parseHex("300300000000"), le(0, 0, 0, 0, 0)))));
		// Neither refused payload may lead to a send.
		assertTrue(sent.isEmpty());
	}
}
