/*
 * Acts as a gateway channel named "SCARDSTB" whose smart-card API methods (queryState, release,
 * transmit, control) are stubs returning null or 0. The real traffic goes through process and
 * sendResponse. process reads one command byte: command 1 hands the view to forwardDvc, and
 * command 2 skips a component byte and sends the remaining bytes, copied into a new DataView,
 * through dataSender. sendResponse writes a 14-byte header in front of a payload already in the
 * view and sends it with sendData. Both public fields must be set by the caller before messages
 * arrive.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.DeviceManager;
import com.privitra.DataSender;
import com.privitra.SmartCardListener;
import com.privitra.ForwardDvcChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.SmartCardOperation;
import net.renvatec.utils.DataView;

public class SmartCardStubChannel extends AbstractGatewayChannel implements
		SmartCardListener {
	private static final Logger logger = Logger.getLogger(SmarCardStub.class
			.getName());
	public ForwardDvcChannel forwardDvc;
	public DataSender dataSender;

	@Override
	public final int[] queryState(int context, int card, int state, int protocol, int atrLength, int readerLength, String reader) {
		return null;
	}

	@Override
	public final int release(int context) {
		return 0;
	}

	@Override
	public final int transmit(int card, int[] length, long protocol, byte[] data) {
		return 0;
	}

	@Override
	public final int control(int card, int code, long protocol, byte[] data, int length) {
		return 0;
	}

	@Override
	public final DataView sendResponse(int completionId, int deviceId, int ioctl,
			DataView dataview) {
		// Header of 14 bytes written in front of the payload.
		int start = dataview.getPosition() - 14;
		dataview.setPosition(start);

		// The header is 0x2 and 0x1 followed by three little-endian ints, so 1 + 1 + 4 + 4 + 4 =
		// 14 bytes. The view's position must therefore be at least 14 on entry.
		dataview.setByte(0x2);
		dataview.setByte(0x1);
		dataview.setLittleEndian32(completionId);
		dataview.setLittleEndian32(deviceId);
		dataview.setLittleEndian32(ioctl);

		// Rewinds to the header start so sendData transmits the header and the payload together.
		dataview.setPosition(start);

		try {
			sendData(dataview);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		// Always returns null, because the response has already been sent in place.
		return null;
	}

	@Override
	public final void detach() {

	}

	@Override
	public String getName() {
		return "SCARDSTB";
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public final void attach(DeviceManager deviceManager) {

	}

	@Override
	public void process(DataView dataview) {
		// A message shorter than 2 bytes is replaced by a SmartCardOperation error response view,
		// and that view's first byte then selects the command below.
		if (dataview.getEnd() < 2) {
			dataview = SmartCardOperation.errorResponse(-2146435052);
			logger.severe("No enough data for smart card process");
		}

		int command = dataview.getByte();
		switch (command) {
		case 1:
			// Without a forwardDvc, command 1 data is silently dropped.
			if (forwardDvc != null && dataview != null) {
				try {
					forwardDvc.dataReceivedInForwardDVC(dataview);
				} catch (Exception e) {
					logger.severe("failed to process received data in channel");
				}
			}

			break;
		case 2:
			dataview.getByte(); // Read component id.
			byte[] data = dataview.getAvailableBytes();
			DataView response;
			try {
				response = new DataView(data);
				// Marks the copy's end at its full length so the whole remaining payload is sent.
				response.markEnd(data.length);
				// If dataSender has not been set, this throws; the catch below logs the exception
				// and the message is dropped.
				dataSender.sendData(response);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			break;
		default:
			logger.severe(new StringBuilder("Unknown message type \"")
					.append(command).append("\" received in smartcard channel")
					.toString());
		}
	}
}
