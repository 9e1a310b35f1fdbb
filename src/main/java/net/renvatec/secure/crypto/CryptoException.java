package net.renvatec.secure.crypto;

/**
 * A failure of the RDP security layer's cryptography (keys, encryption, signatures).
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
