package com.privitra;

import net.renvatec.utils.DataView;

/**
 * An audio format of the rdpsnd channel (a WAVEFORMATEX: tag, channels, rates, block alignment,
 * bits per sample and the extra data).
 */
public class AudioFormat {
	public int formatTag, channels, samplesPerSecond, averageBytesPerSecond, blockAlign, bitsPerSample, extraSize;
	public byte[] extraData;
	/** The client plays this format. */
	public boolean enabled;

	public static AudioFormat read(DataView in) {
		AudioFormat f = new AudioFormat();
		f.formatTag = in.getLittleEndian16();
		f.channels = in.getLittleEndian16();
		f.samplesPerSecond = (int) in.getLittleEndian32();
		f.averageBytesPerSecond = (int) in.getLittleEndian32();
		f.blockAlign = in.getLittleEndian16();
		f.bitsPerSample = in.getLittleEndian16();
		f.extraSize = in.getLittleEndian16();
		f.extraData = in.getBytes(f.extraSize);
		return f;
	}

	public static void write(DataView out, AudioFormat f) {
		out.setLittleEndian16(f.formatTag);
		out.setLittleEndian16(f.channels);
		out.setLittleEndian32(f.samplesPerSecond);
		out.setLittleEndian32(f.averageBytesPerSecond);
		out.setLittleEndian16(f.blockAlign);
		out.setLittleEndian16(f.bitsPerSample);
		out.setLittleEndian16(f.extraSize);
		if (f.extraSize > 0) {
			out.setBytes(f.extraData, 0, f.extraSize);
		}
	}
}
