package com.privitra;

/**
 * The buffer of a Remote Credential Guard message: a fixed 16-byte header, two 8-byte values, then
 * the call (MS-RDPEAR, NDR encoded).
 */
public class PayloadBuffer {
	/** The header every buffer starts with: the type serialization header (MS-RPCE 2.2.6.1). */
	public static byte[] HEADER_MAGIC = { 0x01, 0x10, 0x08, 0x00, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc,
			0, 0, 0, 0, 0, 0, 0, 0 };
	public byte[] header;
	public ClientTime clientTime;
	public ServerTime serverTime;
	public byte[] body;

	public PayloadBuffer() {
	}

	/** A buffer for an answer: the header, zero times and the body. */
	public PayloadBuffer(byte[] body) {
		header = HEADER_MAGIC;
		clientTime = new ClientTime(new byte[8]);
		serverTime = new ServerTime(new byte[8]);
		this.body = body;
	}

	byte[] toBytes() {
		byte[] b = new byte[32 + body.length];
		System.arraycopy(header, 0, b, 0, 16);
		System.arraycopy(clientTime.value, 0, b, 16, 8);
		System.arraycopy(serverTime.value, 0, b, 24, 8);
		System.arraycopy(body, 0, b, 32, body.length);
		return b;
	}
}
