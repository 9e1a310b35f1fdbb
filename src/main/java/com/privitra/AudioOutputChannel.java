package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * The rdpsnd channel the session joins: it takes the PCM formats, hands formats, waves, volume and
 * the end of the sound to the data handler, and confirms each wave (SNDC_WAVECONFIRM) with its
 * block number and its time stamp plus the time the gateway held it.
 */
public class AudioOutputChannel extends RdpSndChannel {
	private static final int WAVE_FORMAT_PCM = 1, SNDC_WAVECONFIRM = 5;
	private final MonitorDataHandler dataHandler;
	/** The format the browser was last told of. */
	private AudioFormat current;

	public AudioOutputChannel(MonitorDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	/** The server closed the sound (SNDC_CLOSE). */
	@Override
	public void onInitialize() throws IOException {
		current = null;
		dataHandler.closeAudio();
	}

	@Override
	public boolean isFormatSupported(AudioFormat format) {
		return format.formatTag == WAVE_FORMAT_PCM && (format.bitsPerSample == 8 || format.bitsPerSample == 16);
	}

	@Override
	public void playWave(AudioFormat format, AudioChannel block, byte[] audioData, int offset, int length)
			throws IOException, CryptoException {
		if (format != current) {
			dataHandler.setAudiFormat(format);
			current = format;
		}
		dataHandler.writeAudioData(block, audioData, offset, length);
		DataView confirm = new DataView(8);
		confirm.setByte(SNDC_WAVECONFIRM);
		confirm.setByte(0);
		confirm.setLittleEndian16(4);
		confirm.setLittleEndian16(block.timeStamp + (int) (System.currentTimeMillis() - block.receivedTime));
		confirm.setByte(block.blockNo);
		confirm.setByte(0);
		confirm.markEnd();
		sendData(confirm);
	}

	@Override
	public void setVolume(int left, int right) throws IOException {
		dataHandler.setVolume(left, right);
	}
}
