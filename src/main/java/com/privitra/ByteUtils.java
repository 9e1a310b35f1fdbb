package com.privitra;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.utils.DataView;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.util.encoders.Hex;

/**
 * Byte helpers of the Kerberos files: DER headers read from a DataView, hex, integers and keyed
 * checksums.
 */
public final class ByteUtils {
	private ByteUtils() {
	}

	/** Reads a one-byte DER identifier. */
	public static int readTag(DataView v) {
		return v.getByte();
	}

	/** Reads the identifier of a DER element (the same as readTag). */
	public static int skipHeader(DataView v) {
		return readTag(v);
	}

	/** Reads a DER length (short or long form). */
	public static int readLength(DataView v) {
		int n = v.getByte();
		if (n < 0x80) {
			return n;
		}
		int len = 0;
		for (int i = n & 0x7f; i > 0; i--) {
			len = len << 8 | v.getByte();
		}
		return len;
	}

	public static String toHexString(byte[] b) {
		return Hex.toHexString(b);
	}

	/** Writes v as 4 bytes at off. */
	public static void writeInt(int v, byte[] dst, int off, boolean bigEndian) {
		for (int i = 0; i < 4; i++) {
			dst[off + i] = (byte) (v >>> (bigEndian ? 24 - 8 * i : 8 * i));
		}
	}

	/** The keyed checksum of the data, its value in cipher. */
	public static EncryptedData computeChecksum(ChecksumType type, byte[] data, byte[] key, KeyUsage usage)
			throws KerberosException {
		EncryptedData sum = new EncryptedData();
		sum.etype = type.getValue();
		sum.cipher = KerberosCrypto.checksum(type.getValue(), data, key, usage.getValue());
		return sum;
	}

	/**
	 * The fields of a SEQUENCE of explicitly tagged fields by tag number (null where absent). The
	 * sequence may stand inside an application tag or inside a one-element SEQUENCE.
	 */
	public static ASN1Primitive[] fields(ASN1Primitive value) throws IOException {
		if (value instanceof ASN1TaggedObject && ((ASN1TaggedObject) value).getTagClass() == BERTags.APPLICATION) {
			value = ((ASN1TaggedObject) value).getExplicitBaseObject().toASN1Primitive();
		}
		if (!(value instanceof ASN1Sequence)) {
			throw new IOException("ASN.1 SEQUENCE expected");
		}
		ASN1Sequence seq = (ASN1Sequence) value;
		if (seq.size() == 1 && seq.getObjectAt(0) instanceof ASN1Sequence) {
			return fields(seq.getObjectAt(0).toASN1Primitive());
		}
		ASN1Primitive[] f = new ASN1Primitive[32];
		for (Object o : seq) {
			if (o instanceof ASN1TaggedObject && ((ASN1TaggedObject) o).getTagNo() < 32) {
				ASN1TaggedObject t = (ASN1TaggedObject) o;
				f[t.getTagNo()] = t.getExplicitBaseObject().toASN1Primitive();
			}
		}
		return f;
	}

	public static ASN1Primitive[] fields(byte[] der) throws IOException {
		return fields(ASN1Primitive.fromByteArray(der));
	}
}
