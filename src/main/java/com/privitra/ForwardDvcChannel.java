package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Takes the fast-path updates of an RDP connection and the smart card messages of the forward channel.
 */
public interface ForwardDvcChannel {
	/** Handles one fast-path PDU whose header byte is given as version. */
	void processFastPath(DataView data, int version) throws IOException, ChannelException, CryptoException;

	/** Handles a smart card message from the client. */
	void dataReceivedInForwardDVC(DataView data) throws ForwardDvcException;
}
