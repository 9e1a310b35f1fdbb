package com.privitra;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.rdp.RemoteGuardCallbackOperation;
import net.renvatec.utils.DataView;

/**
 * Receives the smart card messages of the forward channel and the Remote Credential Guard
 * callbacks of the dynamic channel manager.
 */
public interface DataListener {
	/** Handles a smart card message from the client. */
	void dataReceivedInForwardDVC(DataView data) throws ForwardDvcException;

	/** Runs one Remote Credential Guard crypto operation and answers its result. */
	byte[] dataReceivedInDynamicChannelManager(byte[] data, RemoteGuardCallbackOperation operation,
			EncryptionKey key, KeyUsage usage, ChecksumType checksumType) throws ForwardDvcException;
}
