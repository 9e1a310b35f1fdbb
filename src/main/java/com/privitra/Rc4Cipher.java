package com.privitra;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4 stream cipher; the key stream runs on across calls to process until the key is set again.
 */
public class Rc4Cipher {
	private final RC4Engine engine = new RC4Engine();

	/** Sets the key and restarts the key stream. */
	public void setKey(byte[] key) {
		engine.init(true, new KeyParameter(key));
	}

	/** Encrypts or decrypts len bytes of in at inOff into out at outOff (the two may overlap in place). */
	public void process(byte[] in, int inOff, int len, byte[] out, int outOff) {
		engine.processBytes(in, inOff, len, out, outOff);
	}
}
