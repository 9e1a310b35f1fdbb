package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * Sends a message to the browser side of a session (for example the smart card channel).
 */
public interface DataSender {
	/** Sends the bytes of the view from its position to its end. */
	void sendData(DataView data) throws IOException;
}
