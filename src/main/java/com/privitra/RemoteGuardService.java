package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.rdp.RemoteGuardCallbackOperation;

/**
 * Runs the Remote Credential Guard channel's operations (payload protection, key check,
 * encryption, decryption, checksums) with the session's Kerberos logon, which the listener (the
 * session's RDP connection) holds.
 */
public class RemoteGuardService {
	private final DataListener listener;

	public RemoteGuardService(DataListener listener) {
		this.listener = listener;
	}

	/** The operation's result; a failing operation is an IOException. */
	public byte[] processRemoteGuardData(byte[] data, SecurityContext context, RemoteGuardCallbackOperation operation,
			EncryptionKey key, KeyUsage usage, ChecksumType checksumType) throws IOException {
		try {
			return listener.dataReceivedInDynamicChannelManager(data, operation, key, usage, checksumType);
		} catch (ForwardDvcException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
