/*
 * Base for named gateway channels: subclasses supply the name, flags, open, close and the handling
 * of incoming data, while sendData wraps outgoing bytes in a frame and writes it to the output
 * given to setOutput. The frame holds a 16-bit little-endian 0x1c, the channel name written with
 * length 8, and the payload from byte 10 on. Outputs without binary support get the text of 0x1c
 * in hex followed by the Base64 of the frame after its first two bytes.
 */
package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.ChannelInterface;
import com.privitra.ReceiveListener;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract class AbstractGatewayChannel implements ChannelInterface, ReceiveListener {
	public static final int COMMAND_CREATE = 0;
	public static final int COMMAND_DATA = 1;
	public static final int COMMAND_CLOSE = 2;

	/**
	 * Must be set through setOutput before sendData is called, which uses it with no null check.
	 */
	private OutputInterface out;
	private SessionInformation sessionInfo;

	/**
	 * @return the sessionInfo
	 */
	public SessionInformation getSessionInfo() {
		return sessionInfo;
	}

	/**
	 * @param sessionInfo
	 *            the sessionInfo to set
	 */
	public void setSessionInfo(SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public abstract String getName();

	public abstract int getFlags();

	public abstract void process(DataView data) throws IOException;

	/**
	 * @param out
	 *            Set output
	 */
	public final void setOutput(OutputInterface out) {
		this.out = out;
	}

	/**
	 *  open the channel.
	 */
	public abstract void open();

	/**
	 *  close the channel.
	 */
	public abstract void close();

	@Override
	public void sendData(DataView data) throws IOException {
		// Sends from the current position to the end; if the position already sits at the end, the
		// whole view from its start is sent. Example: start 0, position 4, end 4 gives len 4 and a
		// 14-byte frame.
		int pos = data.getPosition();
		int end = data.getEnd();
		if (pos >= end) {
			pos = data.getStart();
		}
		int len = end - pos;
		int sendLen = 10 + len;
		DataView send = new DataView(sendLen);

		send.setLittleEndian16(0x1c);
		send.setAscllString(getName(), 8);
		send.copyFromByteArray(data.getData(), pos, 10, len);
		if (out.supportBinary()) {
			out.send(send.getData(), 0, sendLen);
		} else {
			// Integer.toString(0x1c, 16) yields "1c"; the Base64 covers bytes 2 to sendLen, so the
			// 16-bit header is sent only as that text.
			String str = Integer.toString(0x1c, 16) + Base64.encode(send.getData(), 2, sendLen - 2);
			out.send(str);
		}

	}
}
