package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Writes the TPKT header (RFC 1006) in front of an X.224 PDU.
 */
public final class TpktFramer {
	private TpktFramer() {
	}

	/** Writes version 3, a reserved 0 and the total length (big-endian 16) at the position. */
	public static void writeHeader(DataView view, int totalLength) {
		view.setByte(3);
		view.setByte(0);
		view.setBigEndian16(totalLength);
	}
}
