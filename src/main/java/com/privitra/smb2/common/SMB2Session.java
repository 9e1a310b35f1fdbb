/*
 * Tracks one authenticated SMB2 session over an SMB2Connection and sends the session's requests
 * through it. After parseSetupResponse fixes the guest, anonymous, encrypted and signing state,
 * and setSigningKey initialises the shared HMAC-SHA256 Mac, each request in this class goes
 * through send, which flags, numbers, serialises and, when required and keyed, signs it. read then
 * returns the next non-pending reply. Tree connect, create, close, flush and logoff are each one
 * send followed by one read, so calls on a session go strictly request then reply. Connected
 * shares are kept by tree id until close logs the session off.
 */
package com.privitra.smb2.common;

import com.privitra.EndianBuffer;
import com.privitra.SMB2CloseRequest;
import com.privitra.SMB2CreateRequest;
import com.privitra.SMB2FlushRequest;
import com.privitra.SMB2Header;
import com.privitra.SMB2LogoffRequest;
import com.privitra.SMB2Packet;
import com.privitra.SMB2SessionSetupResponse;
import com.privitra.SMB2TreeConnectRequest;
import com.privitra.SMB2TreeConnectResponse;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.utilities.PathUtils;
import com.privitra.smb2.utilities.Securities;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SMB2Session
{
	/**
	 * Byte position and length of the signature field inside the serialized packet; only the first
	 * 16 of the 32 HMAC-SHA256 bytes are copied there.
	 */
	private static final int SIGNATURE_OFFSET = 48;
	private static final int SIGNATURE_SIZE = 16;
	private long sessionId;
	private long shareId;
	private SMB2Connection connection;
	/**
	 * Shares opened by connectShare, keyed by tree id; close closes each of them before sending
	 * the logoff.
	 */
	private Map<Long, SMB2Share> treeConnections = new ConcurrentHashMap();
	private boolean guest;
	private boolean anonymous;
	private boolean encrypted;
	private boolean signingRequired;
	private byte[] signingKey;
	/**
	 * One Mac serves every signed send and cannot sign until setSigningKey initialises it with a
	 * key.
	 */
	private Mac mac;
	/**
	 * Set only after a successful logoff, so close does its work at most once.
	 */
	private boolean closed;
	
	public SMB2Session(long sessionId, SMB2Connection connection)
			throws NoSuchAlgorithmException
	{
		this.sessionId = sessionId;
		this.connection = connection;
		this.mac = Securities.getMD5Mac("HmacSHA256");
	}
	
	public long getSessionId()
	{
		return this.sessionId;
	}
	
	public boolean isGuest()
	{
		return this.guest;
	}
	
	public boolean isAnonymous()
	{
		return this.anonymous;
	}
	
	public boolean isEncrypted()
	{
		return this.encrypted;
	}
	
	public boolean isSigningRequired()
	{
		return this.signingRequired;
	}
	
	public byte[] getSigningKey()
	{
		return this.signingKey;
	}
	
	/**
	 * The key is stored before the Mac is initialised, so a key the Mac rejects throws
	 * InvalidKeyException with signingKey already replaced.
	 */
	public void setSigningKey(byte[] signingKey)
			throws InvalidKeyException
	{
		this.signingKey = signingKey;
		this.mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
	}
	
	public SMB2Connection getConnection()
	{
		return this.connection;
	}
	
	/**
	 * Must run before any request that needs signing, because send reads signingRequired. The
	 * results of setupResponse.a for the null, guest and encrypt session flags are stored first,
	 * since checkSigningRequired depends on them.
	 */
	public void parseSetupResponse(SMB2SessionSetupResponse setupResponse, boolean serverSigningRequired)
			throws SMBException
	{
		this.anonymous = setupResponse.a(SMB2SessionFlags.SMB2_SESSION_FLAG_IS_NULL);
		
		this.guest = setupResponse.a(SMB2SessionFlags.SMB2_SESSION_FLAG_IS_GUEST);
		
		this.encrypted = setupResponse.a(SMB2SessionFlags.SMB2_SESSION_FLAG_ENCRYPT_DATA);
		
		this.signingRequired = checkSigningRequired(serverSigningRequired);
	}
	
	/**
	 * Example: client signing off and server signing on gives required true; an anonymous session
	 * still returns false, a guest session throws, and an encrypted session on an SMB 3.x dialect
	 * returns false. Only a plain authenticated session returns true.
	 */
	private boolean checkSigningRequired(boolean serverSigningRequired)
			throws SMBException
	{
		if (this.anonymous) {
			return false;
		}
		SMB2Dialect dialect = this.connection.getDialect();
		
		boolean required = (this.connection.clientSigningRequired()) ||
				(serverSigningRequired);
		if (this.guest)
		{
			if (required) {
				throw new SMBException("Signing is required. Can not access as GUEST.");
			}
			return false;
		}
		if ((this.encrypted) && (dialect.isSmb3x())) {
			return false;
		}
		return required;
	}
	
	public void send(SMB2Packet message)
			throws IllegalArgumentException, IOException
	{
		// The signed flag is set before write so it is part of the hashed bytes; with no key yet,
		// nothing is flagged or signed even when signing is required.
		if ((this.signingRequired) && (this.signingKey != null))
		{
			SMB2Header header = message.getHeader();
			if (header != null)
			{
				SMB2Flag flag = SMB2Flag.SMB2_FLAGS_SIGNED;
				header.flags |= flag.getLongValue();
			}
		}
		// Each send takes a new message id from the connection, so resending a packet gives it a
		// new id.
		message.setMessageId(this.connection.getMessageId());
		
		message.a(1);
		
		EndianBuffer buffer = new EndianBuffer(Endian.LITTLE);
		message.write(buffer);
		if ((this.signingRequired) && (this.signingKey != null))
		{
			byte[] data = buffer.getCompactData();
			
			// doFinal resets the Mac to its initialised state, so the next send starts a fresh
			// HMAC under the same key.
			this.mac.update(data);
			
			// write the HMAC into the signature field of the header
			byte[] signature = this.mac.doFinal();
			System.arraycopy(signature, 0, data, SIGNATURE_OFFSET, SIGNATURE_SIZE);
		}
		this.connection.send(buffer);
	}
	
	public SMB2Packet read()
			throws IOException, SMBException
	{
		SMB2Packet response;
		// Every pending response is dropped. The first one that is not pending is
		// returned.
		for (response = (SMB2Packet)this.connection.read(); response.isPending(); response = (SMB2Packet)this.connection.read()) {}
		return response;
	}
	
	public SMB2Share connectShare(String shareName)
			throws IllegalArgumentException, IOException, SMBException
	{
		// The full path is built from the connection's server name and the share name, and the
		// same path is stored in the new SMB2Share.
		String sharePath = PathUtils.buildFullSharePath(this.connection.getServerName(), shareName);
		
		send(new SMB2TreeConnectRequest(this.connection.getDialect(), sharePath, this.sessionId));
		
		SMB2Packet response = read();
		// An error response is a failed tree connect, and nothing is stored.
		if (response.isError()) {
			throw new SMBException("Failed to connect to the share \"" + shareName + "\".");
		}
		SMB2TreeConnectResponse treeConnectResponse = (SMB2TreeConnectResponse)response;
		// shareId always holds the tree id of the latest successful connect; a repeated tree id
		// replaces the earlier entry in treeConnections.
		this.shareId = treeConnectResponse.getHeader().treeId;
		
		SMB2Share share = new SMB2Share(this.shareId, sharePath, this, treeConnectResponse.a_2, treeConnectResponse.a_5, treeConnectResponse.b);
		
		this.treeConnections.put(Long.valueOf(this.shareId), share);
		return share;
	}
	
	/**
	 * The share access always asks for read, write and delete sharing at Impersonation level. The
	 * reply is returned without a status check, so the caller must test it.
	 */
	public SMB2Packet createFileAndReceiveResponse(long treeId, String path, EnumSet<AccessMask> accessMask, EnumSet<SMB2CreateOptions> createOptions, EnumSet<FileAttributes> fileAttributes, SMB2CreateDisposition createDisposition)
			throws IOException, SMBException
	{
		send(new SMB2CreateRequest(this.connection
				.getDialect(), this.sessionId, treeId, SMB2ImpersonationLevel.Impersonation, accessMask, fileAttributes, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE), createDisposition, createOptions, path));
		
		return read();
	}
	
	public void closeWithFileId(long treeId, SMB2FileId fileId)
			throws IllegalArgumentException, IOException, SMBException
	{
		send(new SMB2CloseRequest(this.connection.getDialect(), this.sessionId, treeId, fileId));
		
		// Only the header status of the reply is tested; a non-success status is put into the
		// exception message as a raw number.
		long status = read().getHeader().status;
		if (!NtStatus.isSuccess(status)) {
			throw new SMBException("closeWithFileId() The CloseRequest failed with returned status " + status);
		}
	}
	
	public void flush(long treeId, SMB2FileId fileId)
			throws IllegalArgumentException, IOException, SMBException
	{
		send(new SMB2FlushRequest(this.connection.getDialect(), fileId, this.sessionId, treeId));
		
		long status = read().getHeader().status;
		if (!NtStatus.isSuccess(status)) {
			throw new SMBException("flush() The FlushRequest failed with returned status " + status);
		}
	}
	
	/**
	 * Shares are closed first, then the map is cleared, then the logoff is sent. If a share close
	 * throws, the loop stops, the map keeps its entries and no logoff is sent.
	 */
	public void close()
			throws IllegalArgumentException, IOException, SMBException
	{
		if (!this.closed)
		{
			for (SMB2Share share : this.treeConnections.values()) {
				share.close();
			}
			this.treeConnections.clear();
			
			send(new SMB2LogoffRequest(this.connection.getDialect(), this.sessionId));
			
			SMB2Packet response = read();
			// On failure closed stays false while the share map is already empty, so a retry sends
			// only another logoff.
			if (response.isError()) {
				throw new SMBException("Failed to close smb2 session, returned status is " + response.getStatus());
			}
			this.closed = true;
		}
	}
	
	public boolean isClosed()
	{
		return this.closed;
	}
}
