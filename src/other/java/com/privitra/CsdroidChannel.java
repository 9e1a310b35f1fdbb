/*
 * A channel that sends each received payload out again through sendData with a fixed five-byte
 * trailer added; open and close do nothing.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class CsdroidChannel extends AbstractChannel {
	private static final byte[] prefixBytes = {
			45, 82, 68, 80, 0
	};

	@Override
	public String getName() {
		return "CSDROID";
	}

	@Override
	public int getFlags() {
		return -1071644672;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public void process(DataView dataView) throws ChannelException, IOException, CryptoException, InterruptedException {
		int i = dataView.getEnd() - dataView.getPosition();
		// The remaining bytes are turned into a String and back using the platform default
		// charset. The output then holds those re-encoded bytes followed by prefixBytes, sized for
		// both.
		String str = new String(dataView.getBytes(i));
		byte[] bytes = str.getBytes();
		DataView output = new DataView(bytes.length + prefixBytes.length);
		output.setBytes(bytes);
		output.setBytes(prefixBytes);
		output.markEnd();
		sendData(output);
	}
}
