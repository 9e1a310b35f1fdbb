package com.privitra;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Writes DER: raw bytes, tag-length-value elements, INTEGERs and OCTET STRINGs, one after the
 * other. The pairs write/writeTagged and putInteger/writeInteger are the same under the names the
 * Kerberos files use.
 */
public class DerWriter extends ByteArrayOutputStream {

	/** Writes the tag, the DER length and the content. */
	public void writeTagged(byte tag, byte[] content) {
		write(tag);
		int n = content.length;
		if (n < 0x80) {
			write(n);
		} else {
			int bytes = n > 0xffffff ? 4 : n > 0xffff ? 3 : n > 0xff ? 2 : 1;
			write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				write(n >>> (8 * i));
			}
		}
		writeBytes(content);
	}

	/** Writes the tag around what the other writer holds. */
	public void writeTagged(byte tag, DerWriter content) {
		writeTagged(tag, content.toByteArray());
	}

	public void write(byte tag, byte[] content) {
		writeTagged(tag, content);
	}

	public void write(byte tag, DerWriter content) {
		writeTagged(tag, content);
	}

	/** Writes an INTEGER. */
	public void writeInteger(BigInteger value) {
		writeTagged((byte) 0x02, value.toByteArray());
	}

	public void putInteger(BigInteger value) {
		writeInteger(value);
	}

	/** Writes an OCTET STRING. */
	public void writeOctets(byte[] octets) {
		writeTagged((byte) 0x04, octets);
	}
}
