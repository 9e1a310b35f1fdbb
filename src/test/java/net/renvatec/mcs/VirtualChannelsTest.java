/*
 * Drives the channel classes with hand-built PDUs in hex and compares what they send back. join()
 * puts an MCS layer under a channel that records each sent message as hex, and Frames records each
 * frame handed to the browser as its type, header and data in hex. The dynamic channel manager
 * answers capabilities, create and close and reassembles fragmented data. The audio channel
 * answers formats and training, confirms waves and passes audio and volume to the browser. The
 * csdroid channel echoes with a suffix, and the clipboard channel tracks the server's text format
 * and fills a pending copy request.
 */
package net.renvatec.mcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.AudioOutputChannel;
import com.privitra.ClipboardChannel;
import com.privitra.CopyTextRequest;
import com.privitra.CsdroidChannel;
import com.privitra.DynamicChannelManager;
import com.privitra.InputChannelHandler;
import com.privitra.MonitorDataHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.renvatec.utils.DataView;

/**
 * The channels on the PDUs of their protocols (MS-RDPEDYC, MS-RDPEI, MS-RDPEA, MS-RDPECLIP): what they send
 * to the server is kept by an MCS layer of the test, what they hand the browser by the data
 * handler.
 */
class VirtualChannelsTest {
	static final HexFormat HEX = HexFormat.of();
	/**
	 * The channel name as ASCII hex with a terminating NUL.
	 */
	static final String INPUT = HEX.formatHex("Microsoft::Windows::RDS::Input".getBytes(StandardCharsets.US_ASCII)) + "00";
	static final String SC_READY = "01000a00000000000100", CS_READY = "02001000000003000000000001000001";
	static final String PCM = "0100020044ac000010b10200040010000000";

	/** Joins the channel to an MCS layer that keeps the messages it sends, as hex. */
	static List<String> join(AbstractChannel c) {
		List<String> sent = new ArrayList<String>();
		c.mcs = new McsLayer(null, List.of()) {
			@Override
			public void sendChannelData(AbstractChannel channel, byte[] data, int offset, int length) {
				// formatHex with from and to turns only the sent range into hex.
				sent.add(HEX.formatHex(data, offset, offset + length));
			}
		};
		return sent;
	}

	static DataView pdu(String hex) {
		return new DataView(HEX.parseHex(hex));
	}

	/** A data handler that keeps its browser frames as hex. */
	static class Frames extends MonitorDataHandler {
		final List<String> frames = new ArrayList<String>();

		Frames() {
			super(null);
		}

		@Override
		protected void sendFrame(int type, byte[] head, byte[] data, int offset, int length) {
			// The 16-bit type is written low byte first, so type 0x22 shows as "2200".
			frames.add(String.format("%02x%02x", type & 0xff, type >> 8) + HEX.formatHex(head) + HEX.formatHex(data, offset, offset + length));
		}
	}

	@Test
	void dynamicChannelsAnswerCapabilitiesCreateAndClose() throws Exception {
		DynamicChannelManager m = new DynamicChannelManager();
		m.addChannel(new InputChannelHandler());
		// Joined after addChannel; only the manager sends, the handler goes through it.
		List<String> sent = join(m);
		m.process(pdu("50000200"));
		m.process(pdu("1003" + INPUT));
		m.process(pdu("1004" + HEX.formatHex("AUDIO_INPUT".getBytes(StandardCharsets.US_ASCII)) + "00"));
		m.process(pdu("3003" + SC_READY));
		m.process(pdu("3003" + "040006000000")); // suspend and resume input: no answer
		m.process(pdu("3003" + "050006000000"));
		m.process(pdu("4003"));
		// After the close, data for this id reaches no handler, so nothing more is sent.
		m.process(pdu("3003" + SC_READY)); // closed: no handler under this id any more
		// Data for an id that was never created is ignored as well.
		m.process(pdu("3009" + SC_READY));
		// The known name gets a different create answer from AUDIO_INPUT, and only the first
		// SC_READY is answered.
		assertEquals(List.of("50000200", "100300000000", "1004010000c0", "3003" + CS_READY, "4003"), sent);
	}

	@Test
	void fragmentedDynamicDataReachesTheHandlerWhole() throws Exception {
		DynamicChannelManager m = new DynamicChannelManager();
		m.addChannel(new InputChannelHandler());
		List<String> sent = join(m);
		m.process(pdu("1005" + INPUT));
		// The first fragment carries the length and the first four bytes; only the create answer
		// has been sent so far.
		m.process(pdu("20050a" + SC_READY.substring(0, 8)));
		assertEquals(1, sent.size());
		// The last fragment completes the data, and the handler answers once.
		m.process(pdu("3005" + SC_READY.substring(8)));
		assertEquals(List.of("100500000000", "3005" + CS_READY), sent);
	}

	static final String FORMATS = "07003800" + "00000000ffffffff0000000000000200" + "ff" + "0600" + "00" + PCM
			+ "550002002256000010b10200040010000000";
	static final String WAVE_INFO = "02001000341200000700000001020304", WAVE = "0000000005060708";

	@Test
	void soundAnswersFormatsAndTrainingAndConfirmsWaves() throws Exception {
		Frames h = new Frames();
		AudioOutputChannel c = new AudioOutputChannel(h);
		List<String> sent = join(c);
		c.process(pdu(FORMATS));
		c.process(pdu("060004009911f000"));
		c.process(pdu(WAVE_INFO));
		c.process(pdu(WAVE));
		c.process(pdu("01000000"));
		// The format answer lists only the PCM entry of the server's two; the training answer
		// follows.
		assertEquals(List.of("07022600" + "03000000ffffffff000000000000010000" + "0600" + "7c" + PCM, "0c00040001000000", "062304009911f000"),
				sent.subList(0, 3));
		String confirm = sent.get(3);
		// Hex characters 8 to 11 are a little-endian 16-bit stamp: bytes "34 12" are swapped to
		// "1234", giving 0x1234.
		int stamp = Integer.parseInt(confirm.substring(10, 12) + confirm.substring(8, 10), 16);
		assertEquals("050004000700", confirm.substring(0, 8) + confirm.substring(12));
		// The stamp is the wave's own stamp 0x1234 plus less than 1000.
		assertTrue(stamp >= 0x1234 && stamp < 0x1234 + 1000, "time stamp " + stamp);
		// The format frame, then the wave frame with the stamp and the wave's eight data bytes
		// (four from WAVE_INFO, four from WAVE), then a third frame.
		assertEquals(List.of("2000" + PCM, "2100" + "3412" + "0102030405060708", "2300"), h.frames);
	}

	@Test
	void aWaveBeforeTheFormatsIsDropped() throws Exception {
		Frames h = new Frames();
		AudioOutputChannel c = new AudioOutputChannel(h);
		List<String> sent = join(c);
		c.process(pdu(WAVE_INFO));
		c.process(pdu(WAVE));
		c.process(pdu(FORMATS));
		// Without a format the wave reaches neither the browser nor the confirm list.
		assertEquals(List.of(), h.frames);
		assertEquals(2, sent.size()); // the formats and the quality mode, no confirm
	}

	@Test
	void aVolumeChangeReachesTheBrowser() throws Exception {
		Frames h = new Frames();
		AudioOutputChannel c = new AudioOutputChannel(h);
		join(c);
		c.process(pdu("03000400ffff0080"));
		// The volume PDU's four value bytes reach the browser unchanged.
		assertEquals(List.of("2200ffff0080"), h.frames);
	}

	@Test
	void csdroidEchoesWithItsSuffix() throws Exception {
		CsdroidChannel c = new CsdroidChannel();
		List<String> sent = join(c);
		c.process(pdu(HEX.formatHex("hello".getBytes(StandardCharsets.US_ASCII))));
		// The reply is the received text with "-RDP" and a NUL appended.
		assertEquals(List.of(HEX.formatHex("hello-RDP\0".getBytes(StandardCharsets.US_ASCII))), sent);
	}

	/** A short format name entry: the 32-bit id and 32 bytes of name. */
	static String format(int id) {
		// format(13) gives "0d000000" and then 64 zero digits: 36 bytes in all.
		return String.format("%02x000000", id) + "00".repeat(32);
	}

	@Test
	void clipboardKeepsTheServersTextFormatAndFillsThePendingRequest() throws Exception {
		MonitorDataHandler h = new MonitorDataHandler(null);
		ClipboardChannel c = new ClipboardChannel(h);
		h.clipboard = c;
		List<String> sent = join(c);
		c.process(pdu("0100000000000000"));
		// Two entries of 36 bytes give the length 72, 0x48; with format 13 listed, textFormat
		// becomes 13.
		c.process(pdu("02000000" + "48000000" + format(1) + format(13)));
		assertEquals(13, c.textFormat);
		CopyTextRequest request = new CopyTextRequest();
		request.pending = true;
		h.copyRequest = request;
		c.requestText();
		// The reply is UTF-16LE with a NUL; the content drops the NUL and gains a "text/plain;"
		// prefix, and the request is no longer pending.
		c.process(pdu("05000100" + "08000000" + HEX.formatHex("h\u00e9!\0".getBytes(StandardCharsets.UTF_16LE))));
		assertEquals("text/plain;h\u00e9!", request.content.getText());
		assertFalse(request.pending);
		c.process(pdu("04000000040000000d000000")); // the server asks: the gateway holds nothing
		// One entry (36 bytes, 0x24) without format 13 resets textFormat to 0.
		c.process(pdu("02000000" + "24000000" + format(8)));
		assertEquals(0, c.textFormat);
		// In order: two messages after the first PDU, one after the format list, the text request,
		// the answer to the server's request, and one after the second list.
		assertEquals(List.of("07000000" + "10000000" + "0100000001000c000200000000000000", "0200000000000000", "0300010000000000",
				"04000000040000000d000000", "0500020000000000", "0300010000000000"), sent);
	}
}
