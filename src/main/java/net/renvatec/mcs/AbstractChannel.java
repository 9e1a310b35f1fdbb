package net.renvatec.mcs;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * A static virtual channel of an RDP session. The session lists it in the client network data by
 * its name and flags, joins it, hands it the reassembled data the server sends on it, and sends
 * what it writes in chunks on its MCS channel.
 */
public abstract class AbstractChannel {
	/** The MCS channel id the server gave; 0 until the session joined it. */
	public int channelId;
	/** The MCS layer of the session that joined it. */
	McsLayer mcs;

	public abstract String getName();

	public abstract int getFlags();

	/** The channel was joined. */
	public void open() {
	}

	/** The session ends. */
	public void close() {
	}

	/** One whole message of the server on this channel. */
	public abstract void process(DataView data) throws Exception;

	/**
	 * Sends the bytes from the position to the end, or from the start when the position is at
	 * the end, to the server.
	 */
	public void sendData(DataView data) throws IOException, CryptoException {
		int pos = data.getPosition();
		if (pos >= data.getEnd()) {
			pos = data.getStart();
		}
		mcs.sendChannelData(this, data.getData(), pos, data.getEnd() - pos);
	}
}
