package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * A channel for remote sound support. Handles handshake etc for the remote
 * clients server. Implementors must supply formats supported and some means for
 * playing audio data.
 */
public abstract class RdpsndChannel extends AbstractChannel {

	/**
	 * Abstract implementation. The implemented can create as many formats that
	 * the audio support supports and than let this method determine if specific
	 * formats is supported or not.
	 */
	public abstract boolean isFormatSupported(AudioFormat format);

	/**
	 * Should be implemented to store the incoming audio data and determine how
	 * it is played.
	 */
	public abstract void playData(AudioFormat format, AudioBlockInfo info, byte[] data,
			int offset, int length) throws IOException, CryptoException;

	/**
	 * Should be implemented to set the volume for audio.
	 */
	public abstract void setVolume(int left, int right) throws IOException;

	/**
	 * Should be implemented to handle a MsgReset. When a reset is called all
	 * resources should be closed, sizes changed and new resources opened.
	 */
	public abstract void reset() throws IOException;

	/**
	 * True after a type 2 header, meaning the next packet holds the audio for that header.
	 */
	private boolean awaitingData = false;
	private int payloadLength;
	private int frameHeader;
	private int sequenceNumber;
	private long lastReceivedTime;
	private int formatIndex = -1;
	private byte[] headerBuffer = new byte[4];

	private int headerSize = 4;

	private AudioFormat[] formats;
	private int version;

	public int getFlags() {
		return -1073741824;// 0xc0000000;
	}

	public String getName() {
		return "rdpsnd";
	}

	private boolean hasFormat(int index) {
		return formats != null && index >= 0 && index < formats.length;
	}

	public void process(DataView packet) throws IOException,
			InterruptedException, CryptoException {
		if (awaitingData) {
			awaitingData = false;
			// Example: payloadLength 1032 gives 1024 bytes to play. A block that is too short or
			// has no known format is dropped, and the waiting state is already cleared.
			int length = payloadLength - 8;
			int formatIndex = this.formatIndex;
			if (!hasFormat(formatIndex) || length < 0
					|| length > packet.getEnd() - packet.getPosition())
				return;
			// Put the four bytes kept from the previous header back in front
			// of the audio data before playing it.
			packet.copyFromByteArray(headerBuffer, 0, packet.getPosition(), 4);
			playData(formats[formatIndex], new AudioBlockInfo(this.frameHeader, this.sequenceNumber, this.lastReceivedTime), packet.getData(), packet
							.getPosition(), length);
			return;
		}
		
		// Header layout: type byte, one skipped byte, 16-bit little-endian length. The length is
		// kept for the data packet that follows a type 2 header.
		int headerType = packet.getByte();

		packet.skipPosition(1);
		payloadLength = packet.getLittleEndian16();

		switch (headerType) {
		case 1:
			reset();
			break;
		case 2:
			sequenceNumber = packet.getLittleEndian16();
			lastReceivedTime = System.currentTimeMillis();
			formatIndex = packet.getLittleEndian16();
			frameHeader = packet.getByte();
			packet.skipPosition(3);
			// These four bytes are held back and put in front of the audio in the next packet.
			packet.getBytes(headerBuffer);
			awaitingData = true;
			break;
		case 13:
			sequenceNumber = packet.getLittleEndian16();
			lastReceivedTime = System.currentTimeMillis();
			formatIndex = packet.getLittleEndian16();
			frameHeader = packet.getByte();
			packet.skipPosition(7);
			int dataOffset = packet.getPosition();
			// Type 13 carries the audio in the same packet; everything after the header is played.
			int dataSize = packet.getEnd() - dataOffset;
			int formatIndex = this.formatIndex;
			if (!hasFormat(formatIndex) || dataSize < 0)
				break;
			playData(formats[formatIndex], new AudioBlockInfo(this.frameHeader, this.sequenceNumber, this.lastReceivedTime), packet.getData(), dataOffset, dataSize);
			break;
		case 3:
			// Masked so each volume is read as unsigned, 0 to 65535.
			int left = packet.getLittleEndian16() & 0xffff;
			int right = packet.getLittleEndian16() & 0xffff;
			setVolume(left, right);
			break;
		case 4:
			break;
		case 6:
			int left_chan_vol_peak_level = packet.getLittleEndian16();
			int right_chan_vol_peak_level = packet.getLittleEndian16();

			// The reply echoes the two received peak values unchanged, with a payload length of 4.
			DataView out = new DataView(8);
			out.setByte(6);
			out.setByte(35);
			out.setLittleEndian16(4);
			out.setLittleEndian16(left_chan_vol_peak_level);
			out.setLittleEndian16(right_chan_vol_peak_level);
			out.markEnd();
			sendData(out);
			break;
		case 7:
			// Skips the 14 bytes of fields ahead of the format count.
			packet.skipPosition(4 + 8 + 2);
			int size = packet.getLittleEndian16();
			int formatOffset = packet.getByte();
			version = packet.getLittleEndian16();
			packet.skipPosition(1);

			int formatCount = 0;
			ArrayList<AudioFormat> aformat = new ArrayList<AudioFormat>();
			// Generate format information and confirm the formats to the server
			for (int i = 0; i < size; i++) {
				AudioFormat format = new AudioFormat();

				format.formatTag = packet.getLittleEndian16();
				format.channels = packet.getLittleEndian16();
				format.samplesPerSecond = (int)packet.getLittleEndian32();
				format.averageBytesPerSecond = (int)packet.getLittleEndian32();
				format.blockAlign = packet.getLittleEndian16();
				format.bitsPerSample = packet.getLittleEndian16();
				format.extraSize = packet.getLittleEndian16();

				if (format.extraSize > 0) {
					format.extraData = new byte[format.extraSize];
					// Extra data is copied out and then skipped, so the position lands on the next
					// format.
					packet.copyToByteArray(format.extraData, 0, packet.getPosition(), format.extraSize);
					packet.skipPosition(format.extraSize);
				}

				if (isFormatSupported(format)) {
					format.supported = true;
					formatCount++;
					aformat.add(format);
				}
			}

			// Copy audio formats to formats
			formats = new AudioFormat[formatCount];
			aformat.toArray(formats);

			// 20 fixed bytes plus 18 bytes and the extra data per format. Example: two formats,
			// one with 2 extra bytes, gives 20 + 18 + 20 = 58. Four more bytes are allocated for
			// the header.
			int totalSize = 20;
			for (int i = 0; i < formatCount; i++) {
				totalSize += 18 + formats[i].extraSize;
			}

			// calculate the size of the packet
			DataView conout = new DataView(totalSize + 4);

			conout.setByte(7);
			conout.setByte(2);
			conout.setLittleEndian16(totalSize);

			conout.setLittleEndian32(3);
			conout.setLittleEndian32(-1);
			conout.setLittleEndian32(0);
			
			conout.setLittleEndian16(0);
			
			conout.setLittleEndian16(formatCount);
			conout.skipPosition(1);
			conout.setLittleEndian16(version);
			conout.setByte(124);

			for (int i = 0; i < formatCount; i++) {
				AudioFormat.write(conout, formats[i]);
			}

			conout.markEnd();
			sendData(conout);

			// Send to the server with quality of service samples
			if (version > 5) {
				conout = new DataView(8);

				conout.setByte(12);
				conout.skipPosition(1);
				conout.setLittleEndian16(4);
				conout.setLittleEndian16(0);
				conout.setLittleEndian16(0);

				conout.markEnd();
				sendData(conout);
			}
			break;
		default:
		}

	}
}
