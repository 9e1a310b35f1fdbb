package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * A wave sent as type 2 spans two process calls. The first is the header, which also carries four
 * data bytes. The second is a packet that is all audio.
 */
public abstract class RdpSndChannel extends AbstractChannel {
    private AudioFormat[] formats;
    private boolean awaitingWaveData      = false;
    private int   packetLength;
    private int   blockStart;
    private int   blockEnd;
    private long  blockTime;
    private int   formatIndex = -1;
    private byte[] waveHeader = new byte[4];
    private int headerLength  = 4;
    private int clientVersion;

    public abstract void onInitialize() throws IOException;

    public abstract boolean isFormatSupported(AudioFormat format);

    public abstract void playWave(AudioFormat format, AudioChannel block, byte[] audioData, int offset, int length)
            throws IOException, CryptoException;

    public abstract void setVolume(int left, int right) throws IOException;

    public RdpSndChannel() {
    }

    @Override
    public int getFlags() {
        return -1073741824;
    }

    @Override
    public String getName() {
        return "rdpsnd";
    }

    @Override
    public void process(DataView view)
            throws IOException, InterruptedException, CryptoException {

        if (awaitingWaveData) {
            // put back the four data bytes that arrived with the preceding wave header
            view.copyFromByteArray(waveHeader, 0, view.getPosition(), headerLength);
            awaitingWaveData = false;
            int offset = view.getPosition();
            // packetLength counts the header's 4 data bytes and 4 more. For example, 1012 leaves
            // 1004 audio bytes. Blocks that are out of range or use an unknown format are dropped
            // silently.
            int length = packetLength - 4 - headerLength;
            if (isKnownFormat(formatIndex) && length >= 0 && length <= view.getEnd() - offset) {
                playWave(formats[formatIndex], new AudioChannel(blockStart, blockEnd, blockTime),
                         view.getData(), offset, length);
            }

        } else {
            // Every message header is a type byte, one ignored byte, then a 16-bit little-endian
            // body length.
            int msgType = view.getByte();
            view.skipPosition(1);
            packetLength = view.getLittleEndian16();

            switch (msgType) {
                case 1:
                    onInitialize();
                    break;
                case 7:
                    // Server formats message. Only formats this client supports are kept, and
                    // later formatIndex values index this filtered array.
                    view.skipPosition(14);
                    int formatCount = view.getLittleEndian16();
                    view.getByte();
                    clientVersion = view.getLittleEndian16();
                    view.skipPosition(1);
                    int len = 0;
                    ArrayList<AudioFormat> supported = new ArrayList<>();
                    AudioFormat format;
                    for (int i = 0; i < formatCount; i++) {
                        format = AudioFormat.read(view);
                        if (isFormatSupported(format)) {
                            format.enabled = true;
                            ++len;
                            supported.add(format);
                        }
                    }
                    formats = new AudioFormat[len];
                    supported.toArray(formats);
                    // 20 fixed bytes plus 18 and extraSize per format. Two formats with no extra
                    // data give 56, so the buffer is 60 with the 4-byte header.
                    int length = 20;
                    for (int i = 0; i < len; i++) {
                        length += 18 + formats[i].extraSize;
                    }
                    DataView reply = new DataView(4 + length);
                    reply.setByte(7);
                    reply.setByte(2);
                    reply.setLittleEndian16(length);
                    reply.setLittleEndian32(3);
                    reply.setLittleEndian32(-1);
                    reply.setLittleEndian32(0);
                    reply.setLittleEndian16(0);
                    reply.setLittleEndian16(len);
                    reply.skipPosition(1);
                    reply.setLittleEndian16(clientVersion);
                    reply.setByte(124);
                    for (int i = 0; i < len; i++) {
                        AudioFormat.write(reply, formats[i]);
                    }
                    reply.markEnd();
                    sendData(reply);
                    // The extra type 12 message is sent only when the version read above exceeds
                    // 5.
                    if (clientVersion > 5) {
                        DataView qltyMode = new DataView(8);
                        qltyMode.setByte(12);
                        qltyMode.skipPosition(1);
                        qltyMode.setLittleEndian16(4);
                        qltyMode.setLittleEndian16(1);
                        qltyMode.setLittleEndian16(0);
                        qltyMode.markEnd();
                        sendData(qltyMode);
                    }
                    break;
                case 3:
                    // Left is read before right, since Java evaluates arguments left to right.
                    // Masking gives each 0 to 65535.
                    setVolume(view.getLittleEndian16() & 0xFFFF, view.getLittleEndian16() & 0xFFFF);
                    break;
                case 2:
                    // Saves block details and the four data bytes in the header. The next call is
                    // then treated as pure audio.
                    blockEnd = view.getLittleEndian16();
                    blockTime = System.currentTimeMillis();
                    formatIndex = view.getLittleEndian16();
                    blockStart = view.getByte();
                    view.skipPosition(3);
                    view.getBytes(waveHeader);
                    awaitingWaveData = true;
                    break;
                case 4:
                    // Type 4 ends processing and sends no reply. Unlisted types are ignored too.
                    return;
                case 6:
                    // Both 16-bit values are echoed back unchanged.
                    int timeStamp = view.getLittleEndian16(), packSize = view.getLittleEndian16();
                    reply = new DataView(8);
                    reply.setByte(6);
                    reply.setByte(35);
                    reply.setLittleEndian16(4);
                    reply.setLittleEndian16(timeStamp);
                    reply.setLittleEndian16(packSize);
                    reply.markEnd();
                    sendData(reply);
                    break;
                case 13:
                    // Single-packet wave. The audio runs from after the 7 skipped bytes to the end
                    // of the view.
                    blockEnd = view.getLittleEndian16();
                    blockTime = System.currentTimeMillis();
                    formatIndex = view.getLittleEndian16();
                    blockStart = view.getByte();
                    view.skipPosition(7);
                    int offset = view.getPosition();
                    int waveLength = view.getEnd() - offset;
                    if (isKnownFormat(formatIndex) && waveLength >= 0) {
                        playWave(formats[formatIndex], new AudioChannel(blockStart, blockEnd, blockTime),
                                 view.getData(), offset, waveLength);
                    }
                    break;
            }
        }
    }

    /**
     * Guards wave messages that arrive before any formats message, or that use an out-of-range
     * index.
     */
    private boolean isKnownFormat(int index) {
        return formats != null && index >= 0 && index < formats.length;
    }
}
