/*
 * Checks two parts of the MCS layer. The client data for the Connect-Initial is built from an
 * RdpConfig and one channel and read back field by field at fixed offsets. A static channel's
 * 20-byte message is then sent over a real loopback socket with a chunk size of 8. Each chunk PDU
 * read from the peer is checked and fed back through receiveChannelData, and the channel sees the
 * message only after the last chunk.
 */
package net.renvatec.mcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privitra.RdpConnection;
import com.privitra.ServerAddress;
import com.privitra.tools.DataUtil;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * The GCC client data of the MCS Connect-Initial, and a static channel's data sent in chunks
 * (Send Data Request with the Channel PDU Header) and reassembled.
 */
class McsLayerTest {
	/**
	 * Gives the client data its name and flags, and keeps the last view delivered to process.
	 */
	static class Channel extends AbstractChannel {
		DataView got;

		@Override
		public String getName() {
			return "cliprdr";
		}

		@Override
		public int getFlags() {
			return 0xc0a00000;
		}

		@Override
		public void process(DataView data) {
			got = data;
		}
	}

	@Test
	void clientData() {
		RdpConfig cfg = new RdpConfig();
		cfg.width = 1280;
		cfg.height = 720;
		cfg.hostname = "gw";
		cfg.selectedProtocol = 1;
		// 216 bytes of core data, 12 of security data and 20 of network data for one channel:
		// 4-byte header, 4-byte count, 8-byte name, 4-byte options.
		byte[] d = McsLayer.clientData(cfg, List.of(new Channel()));
		assertEquals(216 + 12 + 20, d.length);
		assertEquals(0xc001, DataUtil.getLittleEndian16(d, 0));
		assertEquals(216, DataUtil.getLittleEndian16(d, 2));
		assertEquals(1280, DataUtil.getLittleEndian16(d, 8));
		assertEquals(720, DataUtil.getLittleEndian16(d, 10));
		assertEquals(1, DataUtil.getLittleEndian32(d, 212)); // the selected protocol
		assertEquals(0xc002, DataUtil.getLittleEndian16(d, 216));
		assertEquals(0, DataUtil.getLittleEndian32(d, 220)); // no encryption methods with TLS
		// Network block: type at 228, channel count at 232, name at 236, options at 244.
		assertEquals(0xc003, DataUtil.getLittleEndian16(d, 228));
		assertEquals(1, DataUtil.getLittleEndian32(d, 232));
		assertEquals("cliprdr\0", new String(d, 236, 8));
		assertEquals(0xc0a00000L, DataUtil.getLittleEndian32(d, 244));
	}

	@Test
	void channelChunksAndReassembly() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RdpConnection connection = new RdpConnection(new RdpConfig(), null);
			// Connecting to the loopback server lets the test read the sent PDUs from peer.
			connection.transport.connect(new ServerAddress[] { new ServerAddress("127.0.0.1", server.getLocalPort()) }, null, null);
			Socket peer = server.accept();
			Channel channel = new Channel();
			McsLayer mcs = new McsLayer(connection, List.of(channel));
			mcs.secure = new SecureLayer(mcs);
			mcs.userId = 1007;
			// With chunks of 8 the 20-byte message goes out as 8, 8 and 4 bytes.
			mcs.chunkSize = 8;
			channel.channelId = 1004;
			channel.mcs = mcs;
			byte[] message = new byte[20];
			Arrays.fill(message, (byte) 7);
			DataView out = new DataView(message);
			out.setPosition(20);
			channel.sendData(out);

			DataInputStream in = new DataInputStream(peer.getInputStream());
			// Expected flags for the first, middle and last chunk.
			int[] flags = { 0x11, 0x10, 0x12 }, sizes = { 8, 8, 4 };
			for (int i = 0; i < 3; i++) {
				// 15 bytes of MCS and transport headers, 8 of channel header (total length and
				// flags), then the chunk.
				byte[] pdu = new byte[15 + 8 + sizes[i]];
				in.readFully(pdu);
				// The 16-bit big-endian value at offset 2 is the length of the whole PDU.
				assertEquals(pdu.length, DataUtil.getBigEndian16(pdu, 2));
				assertEquals(25 << 2, pdu[7] & 0xff); // Send Data Request
				assertEquals(6, DataUtil.getBigEndian16(pdu, 8)); // the user
				assertEquals(1004, DataUtil.getBigEndian16(pdu, 10));
				// Every chunk header carries the total length 20, not the chunk's own.
				assertEquals(20, DataUtil.getLittleEndian32(pdu, 15));
				assertEquals(flags[i], DataUtil.getLittleEndian32(pdu, 19));
				DataView chunk = new DataView(pdu);
				chunk.setPosition(15);
				// Fed back from the channel header; got stays null until the last chunk completes
				// the message.
				mcs.receiveChannelData(1004, chunk);
				if (i < 2) {
					assertNull(channel.got);
				}
			}
			assertArrayEquals(message, channel.got.getAvailableBytes());
			peer.close();
		}
	}
}
