package com.trilead.ssh2;

import com.trilead.ssh2.packets.TypesReader;
import com.trilead.ssh2.packets.TypesWriter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * What SFTPv3Client keeps in package fields: whether it is open, and the statvfs@openssh.com
 * request on its streams (the client sends one request at a time, so the reply is the next
 * message).
 */
public class SFTPv3Extension {
	private static final String STATVFS = "statvfs@openssh.com";

	public static boolean isConnected(SFTPv3Client c) {
		return !c.flag_closed && !c.sess.flag_closed;
	}

	public static synchronized StatVFS statVFS(SFTPv3Client c, String path) throws IOException {
		if (c.server_extensions == null || !c.server_extensions.containsKey(STATVFS)) {
			throw new IOException("The server has no " + STATVFS);
		}
		int id = c.next_request_id++;
		TypesWriter tw = new TypesWriter();
		tw.writeByte(200); // SSH_FXP_EXTENDED
		tw.writeUINT32(id);
		tw.writeString(STATVFS);
		tw.writeString(path, c.charsetName == null ? "UTF-8" : c.charsetName);
		byte[] msg = tw.getBytes();
		TypesWriter packet = new TypesWriter();
		packet.writeUINT32(msg.length);
		packet.writeBytes(msg);
		c.os.write(packet.getBytes());
		c.os.flush();
		DataInputStream in = new DataInputStream(c.is);
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		TypesReader tr = new TypesReader(reply);
		int type = tr.readByte();
		if (tr.readUINT32() != id || type != 201) { // SSH_FXP_EXTENDED_REPLY
			throw new IOException(STATVFS + " failed on " + path);
		}
		tr.readUINT64(); // f_bsize
		long frsize = tr.readUINT64();
		long blocks = tr.readUINT64();
		tr.readUINT64(); // f_bfree
		long avail = tr.readUINT64();
		return new StatVFS(avail * frsize, blocks * frsize);
	}
}
