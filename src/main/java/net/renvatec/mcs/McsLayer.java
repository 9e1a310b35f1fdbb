package net.renvatec.mcs;

import com.privitra.ChannelException;
import com.privitra.RdpConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The MCS (T.125) layer of an RDP connection: the Connect-Initial with the GCC conference data,
 * Erect Domain, Attach User, the channel joins, and the Send Data Request/Indication PDUs that
 * carry the I/O channel and the static virtual channels (their chunks and reassembly).
 */
public class McsLayer {
	private static final Logger logger = Logger.getLogger(McsLayer.class.getName());
	/** TPKT and X.224 data header (7) and the MCS Send Data Request header (8). */
	public static final int HEADER_LENGTH = 15;
	public static final int CHANNEL_FLAG_FIRST = 1, CHANNEL_FLAG_LAST = 2, CHANNEL_FLAG_SHOW_PROTOCOL = 0x10;
	private static final int CONNECT_RESPONSE = 102, ATTACH_USER_CONFIRM = 11, CHANNEL_JOIN_CONFIRM = 15,
			SEND_DATA_INDICATION = 26, DISCONNECT_PROVIDER_ULTIMATUM = 8;

	private final RdpConnection connection;
	/** The security layer the channel data goes through. */
	public SecureLayer secure;
	/** The MCS user id the server gave in Attach User Confirm. */
	public int userId;
	/** The I/O channel's id (the server network data's MCSChannelId, usually 1003). */
	public int ioChannelId = 1003;
	/** The largest chunk of static channel data (the server's VCChunkSize). */
	public int chunkSize = 1600;
	private final List<AbstractChannel> channels;
	private final DataView[] reassembly;

	public McsLayer(RdpConnection connection, List<AbstractChannel> channels) {
		this.connection = connection;
		this.channels = channels;
		this.reassembly = new DataView[channels.size()];
	}

	/**
	 * Sends the bytes [HEADER_LENGTH, end) of view on a channel as a Send Data Request; the
	 * headers are written in front of them.
	 */
	public void send(DataView view, int channelId) throws IOException {
		int end = view.getEnd();
		view.setPosition(7);
		view.setByte(25 << 2); // SendDataRequest
		view.setBigEndian16(userId - 1001);
		view.setBigEndian16(channelId);
		view.setByte(0x70); // high priority, begin and end of segmentation
		view.setBigEndian16(0x8000 | (end - HEADER_LENGTH));
		view.setPosition(end);
		connection.send(view);
	}

	private static void berLength(DataView view, int length) {
		if (length > 0x7f) {
			view.setByte(0x82);
			view.setBigEndian16(length);
		} else {
			view.setByte(length);
		}
	}

	private static void berInteger(DataView view, int value) {
		view.setByte(2);
		if (value > 0xff) {
			view.setByte(2);
			view.setBigEndian16(value);
		} else {
			view.setByte(1);
			view.setByte(value);
		}
	}

	private static void domainParameters(DataView view, int... values) {
		DataView p = new DataView(32);
		for (int v : values) {
			berInteger(p, v);
		}
		view.setByte(0x30);
		berLength(view, p.getPosition());
		view.setBytes(p.getData(), 0, p.getPosition());
	}

	/** The client core, security and network data blocks of the GCC Conference Create Request. */
	static byte[] clientData(RdpConfig config, List<AbstractChannel> channels) {
		DataView d = new DataView(512);
		d.setLittleEndian16(0xc001); // CS_CORE
		d.setLittleEndian16(216);
		d.setLittleEndian32(0x00080004);
		d.setLittleEndian16(config.width);
		d.setLittleEndian16(config.height);
		d.setLittleEndian16(0xca01); // 8 bpp, superseded by highColorDepth
		d.setLittleEndian16(0xaa03); // SAS sequence
		d.setLittleEndian32(config.keyboardLayout);
		d.setLittleEndian32(2600); // client build
		String name = config.hostname == null ? "" : config.hostname;
		d.setBytes(Arrays.copyOf(name.substring(0, Math.min(15, name.length())).getBytes(StandardCharsets.UTF_16LE), 32));
		d.setLittleEndian32(4); // keyboard type: IBM enhanced
		d.setLittleEndian32(0);
		d.setLittleEndian32(12); // function keys
		d.skipPosition(64); // IME file name
		d.setLittleEndian16(0xca01);
		d.setLittleEndian16(1); // product id
		d.setLittleEndian32(0);
		d.setLittleEndian16(config.colorDepth == 32 ? 24 : config.colorDepth);
		d.setLittleEndian16(0x000f); // 24, 16, 15 and 32 bpp
		d.setLittleEndian16(0x0001 | (config.colorDepth == 32 ? 0x0002 : 0)); // error info PDU, 32 bpp
		d.skipPosition(64); // digital product id
		d.setByte(0); // connection type
		d.setByte(0);
		d.setLittleEndian32(config.selectedProtocol);
		d.setLittleEndian16(0xc002); // CS_SECURITY
		d.setLittleEndian16(12);
		d.setLittleEndian32(config.selectedProtocol == 0 ? 0x0b : 0); // 40, 128 and 56 bit
		d.setLittleEndian32(0);
		d.setLittleEndian16(0xc003); // CS_NET
		d.setLittleEndian16(8 + 12 * channels.size());
		d.setLittleEndian32(channels.size());
		for (AbstractChannel c : channels) {
			d.setAscllString(c.getName(), 8);
			d.setLittleEndian32(c.getFlags());
		}
		d.markEnd();
		return d.copyToByteArray();
	}

	/**
	 * Sends the MCS Connect-Initial with the GCC Conference Create Request and reads the
	 * Connect-Response: the server's security data goes to the security layer, its network data
	 * gives the I/O channel's and the static channels' ids.
	 */
	public void connect(RdpConfig config) throws IOException, ChannelException, CryptoException {
		byte[] user = clientData(config, channels);
		DataView gcc = new DataView(user.length + 23);
		gcc.setBytes(new byte[] { 0, 5, 0, 0x14, 0x7c, 0, 1 }); // T.124 object identifier
		gcc.setBigEndian16(0x8000 | (user.length + 14));
		gcc.setBytes(new byte[] { 0, 8, 0, 0x10, 0, 1, (byte) 0xc0, 0, 'D', 'u', 'c', 'a' });
		gcc.setBigEndian16(0x8000 | user.length);
		gcc.setBytes(user);

		DataView body = new DataView(gcc.getPosition() + 120);
		body.setBytes(new byte[] { 4, 1, 1, 4, 1, 1, 1, 1, (byte) 0xff });
		domainParameters(body, 34, 2, 0, 1, 0, 1, 0xffff, 2);
		domainParameters(body, 1, 1, 1, 1, 0, 1, 0x420, 2);
		domainParameters(body, 0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2);
		body.setByte(4);
		berLength(body, gcc.getPosition());
		body.setBytes(gcc.getData(), 0, gcc.getPosition());

		DataView view = RdpConnection.createOutputView(body.getPosition() + 5);
		view.setBigEndian16(0x7f65); // Connect-Initial
		berLength(view, body.getPosition());
		view.setBytes(body.getData(), 0, body.getPosition());
		view.markEnd();
		connection.send(view);

		DataView in = connection.receive();
		if (in.getByte() != 0x7f || in.getByte() != CONNECT_RESPONSE) {
			throw new ChannelException("invalid MCS Connect-Response");
		}
		readBerLength(in);
		in.skipPosition(2); // ENUMERATED tag and length
		int result = in.getByte();
		if (result != 0) {
			throw new ChannelException("MCS connect failed, result " + result);
		}
		in.skipPosition(1); // INTEGER calledConnectId
		in.skipPosition(readBerLength(in));
		in.skipPosition(1); // DomainParameters
		in.skipPosition(readBerLength(in));
		in.skipPosition(1); // OCTET STRING user data
		readBerLength(in);
		readServerData(in);
	}

	private static int readBerLength(DataView in) {
		int length = in.getByte();
		if ((length & 0x80) != 0) {
			int n = length & 0x7f;
			length = 0;
			while (n-- > 0) {
				length = length << 8 | in.getByte();
			}
		}
		return length;
	}

	/** The server data blocks after "McDn" in the GCC Conference Create Response. */
	void readServerData(DataView in) throws ChannelException {
		byte[] data = in.getData();
		int p = in.getPosition();
		while (p + 4 <= in.getEnd() && !(data[p] == 'M' && data[p + 1] == 'c' && data[p + 2] == 'D' && data[p + 3] == 'n')) {
			p++;
		}
		if (p + 4 > in.getEnd()) {
			throw new ChannelException("invalid GCC Conference Create Response");
		}
		in.setPosition(p + 4);
		int length = in.getByte();
		if ((length & 0x80) != 0) {
			length = (length & 0x7f) << 8 | in.getByte();
		}
		int end = Math.min(in.getEnd(), in.getPosition() + length);
		while (in.getPosition() + 4 <= end) {
			int start = in.getPosition();
			int type = in.getLittleEndian16();
			int blockLength = in.getLittleEndian16();
			if (blockLength < 4) {
				break;
			}
			switch (type) {
			case 0x0c02: // SC_SECURITY
				DataView sec = new DataView(in.getBytes(blockLength - 4));
				secure.setServerSecurity(sec);
				break;
			case 0x0c03: // SC_NET
				ioChannelId = in.getLittleEndian16();
				int count = in.getLittleEndian16();
				for (int i = 0; i < count && i < channels.size(); i++) {
					channels.get(i).channelId = in.getLittleEndian16();
				}
				break;
			default:
				break;
			}
			in.setPosition(start + blockLength);
		}
	}

	private void sendShort(int... bytes) throws IOException {
		DataView view = RdpConnection.createOutputView(bytes.length);
		for (int b : bytes) {
			view.setByte(b);
		}
		view.markEnd();
		connection.send(view);
	}

	/**
	 * Erect Domain, Attach User (the confirm gives the user id), then a Channel Join for the
	 * user's channel, the I/O channel and each static channel the server gave an id.
	 */
	public void attach() throws IOException, ChannelException, CryptoException {
		sendShort(1 << 2, 1, 0, 1, 0); // Erect Domain Request, subHeight 0, subInterval 0
		sendShort(10 << 2); // Attach User Request
		DataView in = connection.receive();
		int type = in.getByte();
		int result = in.getByte();
		if (type >> 2 != ATTACH_USER_CONFIRM || result != 0) {
			throw new ChannelException("MCS Attach User failed, result " + result);
		}
		userId = 1001 + in.getBigEndian16();
		join(userId);
		join(ioChannelId);
		for (AbstractChannel c : channels) {
			if (c.channelId != 0) {
				join(c.channelId);
				c.mcs = this;
				c.open();
			}
		}
	}

	private void join(int channelId) throws IOException, ChannelException, CryptoException {
		sendShort(14 << 2, (userId - 1001) >> 8, (userId - 1001) & 0xff, channelId >> 8, channelId & 0xff);
		DataView in = connection.receive();
		int type = in.getByte();
		int result = in.getByte();
		if (type >> 2 != CHANNEL_JOIN_CONFIRM || result != 0) {
			throw new ChannelException("MCS Channel Join of " + channelId + " failed, result " + result);
		}
	}

	/**
	 * Reads the MCS header of an X.224 data body: answers the channel id of a Send Data
	 * Indication with the view at its data, or -1 when the server ends the connection
	 * (Disconnect Provider Ultimatum).
	 */
	public int receive(DataView in) throws ChannelException {
		int type = in.getByte() >> 2;
		if (type == DISCONNECT_PROVIDER_ULTIMATUM) {
			return -1;
		}
		if (type != SEND_DATA_INDICATION) {
			throw new ChannelException("unexpected MCS PDU " + type);
		}
		in.skipPosition(2); // initiator
		int channelId = in.getBigEndian16();
		in.skipPosition(1); // priority and segmentation
		int length = in.getByte();
		if ((length & 0x80) != 0) {
			in.getByte();
		}
		return channelId;
	}

	/** The static channel joined under this id, or null. */
	public AbstractChannel getChannel(int channelId) {
		for (AbstractChannel c : channels) {
			if (c.channelId == channelId) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A chunk of static channel data at the view's position (its Channel PDU Header first):
	 * answers the whole message once its last chunk came, else null.
	 */
	public DataView reassemble(int index, DataView in) {
		int total = (int) in.getLittleEndian32();
		int flags = (int) in.getLittleEndian32();
		int length = in.getEnd() - in.getPosition();
		if ((flags & CHANNEL_FLAG_FIRST) != 0) {
			if ((flags & CHANNEL_FLAG_LAST) != 0) {
				return new DataView(in.getBytes(length));
			}
			reassembly[index] = new DataView(total);
		}
		DataView whole = reassembly[index];
		if (whole == null) {
			logger.warning("Channel data without its first chunk dropped");
			return null;
		}
		whole.setBytes(in.getData(), in.getPosition(), length);
		if ((flags & CHANNEL_FLAG_LAST) == 0) {
			return null;
		}
		reassembly[index] = null;
		whole.markEnd();
		whole.setPosition(0);
		return whole;
	}

	/** Hands the data of a static channel to it once a whole message came. */
	public void receiveChannelData(int channelId, DataView in) throws Exception {
		AbstractChannel channel = getChannel(channelId);
		if (channel == null) {
			logger.fine("Data on unknown channel " + channelId);
			return;
		}
		DataView whole = reassemble(channels.indexOf(channel), in);
		if (whole != null) {
			channel.process(whole);
		}
	}

	/** Sends a channel's message in chunks of chunkSize, each with its Channel PDU Header, one message at a time. */
	public synchronized void sendChannelData(AbstractChannel channel, byte[] data, int offset, int length)
			throws IOException, CryptoException {
		int sent = 0;
		do {
			int n = Math.min(chunkSize, length - sent);
			int flags = (sent == 0 ? CHANNEL_FLAG_FIRST : 0) | (sent + n == length ? CHANNEL_FLAG_LAST : 0);
			if ((channel.getFlags() & 0x00200000) != 0) { // CHANNEL_OPTION_SHOW_PROTOCOL
				flags |= CHANNEL_FLAG_SHOW_PROTOCOL;
			}
			DataView view = secure.init(0, 8 + n);
			view.setLittleEndian32(length);
			view.setLittleEndian32(flags);
			view.setBytes(data, offset + sent, n);
			view.markEnd();
			secure.send(view, 0, channel.channelId);
			sent += n;
		} while (sent < length);
	}
}
