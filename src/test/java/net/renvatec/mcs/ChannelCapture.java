package net.renvatec.mcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * For tests without a server: what a channel sends, whole, into a queue.
 */
public class ChannelCapture {
	public static BlockingQueue<byte[]> capture(AbstractChannel channel) {
		BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
		channel.mcs = new McsLayer(null, new ArrayList<AbstractChannel>()) {
			@Override
			public void sendChannelData(AbstractChannel c, byte[] data, int offset, int length) {
				sent.add(Arrays.copyOfRange(data, offset, offset + length));
			}
		};
		return sent;
	}
}
