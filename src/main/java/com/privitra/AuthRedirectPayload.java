/*
 * Holds one Remote Credential Guard message and encodes it as a DER SEQUENCE of two explicitly
 * tagged OCTET STRINGs: the package name in UTF-16LE under [1] and the serialized buffer under
 * [2].
 */
package com.privitra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.renvatec.kerberos.internal.KerbLogonSubmitType;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A Remote Credential Guard message (TSRemoteGuardInnerPacket, MS-RDPEAR): the security package's
 * name and the call's buffer.
 */
public class AuthRedirectPayload {
	public KerbLogonSubmitType packageType;
	public PayloadBuffer buffer;
	public byte[] ticketData;
	public String packageName;

	public AuthRedirectPayload() {
	}

	/**
	 * toBytes dereferences both buffer and packageName, so they must be set before encoding; the
	 * no-argument constructor leaves them null.
	 */
	public AuthRedirectPayload(PayloadBuffer buffer, String packageName) {
		this.buffer = buffer;
		this.packageName = packageName;
	}

	/** The DER: packageName [1] (UTF-16LE), buffer [2]. */
	public byte[] toBytes() throws IOException {
		// No tag [0] is written. UTF_16LE adds no byte-order mark, so a name such as "Kerberos"
		// gives 16 bytes.
		return new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(1, new DEROctetString(packageName.getBytes(StandardCharsets.UTF_16LE))),
				new DERTaggedObject(2, new DEROctetString(buffer.toBytes())) }).getEncoded();
	}
}
