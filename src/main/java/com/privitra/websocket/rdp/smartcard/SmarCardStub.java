/*
 * Wraps one SmartCardStubChannel, passed in at construction, and hands it out both as the card's
 * channel and as its device operation object.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.DeviceOperation;

import net.renvatec.mcs.SmartCard;

public class SmarCardStub extends SmartCard {
	private SmartCardStubChannel channel;

	public SmarCardStub(SmartCardStubChannel channel) {
		this.channel = channel;
	}

	@Override
	public final SmartCardStubChannel getChannel() {
		return channel;
	}

	@Override
	public DeviceOperation getOperationInstance() {
		// Same object that getChannel returns.
		return channel;
	}
}
