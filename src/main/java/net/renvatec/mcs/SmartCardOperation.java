package net.renvatec.mcs;

import net.renvatec.utils.DataView;

/**
 * Messages of the smart card channel.
 */
public final class SmartCardOperation {
	private SmartCardOperation() {
	}

	/**
	 * An answer (type 2, component 0) that answers no call (completion id 0xFFFFFFFF) and carries
	 * the error code.
	 */
	public static DataView errorResponse(int code) {
		DataView v = new DataView(10);
		v.setByte(2);
		v.setByte(0);
		v.setLittleEndian32(-1);
		v.setLittleEndian32(code);
		v.markEnd();
		v.setPosition(0);
		return v;
	}
}
