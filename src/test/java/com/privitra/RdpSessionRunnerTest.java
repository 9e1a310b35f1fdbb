package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.renvatec.secure.SecureLayer;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * Fast-path input PDUs: one event after the header and length, and sealed (MAC first) under
 * Standard RDP Security.
 */
class RdpSessionRunnerTest {
	@Test
	void fastPathInput() throws Exception {
		DataView key = RdpSessionRunner.fastPathInput(RdpSessionRunner.INPUT_SCANCODE, 1, new byte[] { 0x1e }, new SecureLayer(null));
		assertArrayEquals(new byte[] { 4, 4, 1, 0x1e }, key.copyToByteArray());
		DataView mouse = RdpSessionRunner.fastPathInput(RdpSessionRunner.INPUT_MOUSE, 0, new byte[] { 0, 8, 10, 0, 20, 0 }, new SecureLayer(null));
		assertArrayEquals(new byte[] { 4, 9, 0x20, 0, 8, 10, 0, 20, 0 }, mouse.copyToByteArray());
	}
}
