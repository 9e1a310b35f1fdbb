package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * A channel between the gateway and the browser: the browser's frames 0x1c name it and carry its
 * data.
 */
public interface ChannelInterface {
	String getName();

	/** One message of the browser on this channel. */
	void process(DataView data) throws IOException;
}
