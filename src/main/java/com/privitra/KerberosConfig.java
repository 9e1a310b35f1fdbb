package com.privitra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.renvatec.kerberos.type.KdcOption;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Settings of the Kerberos requests and GSS tokens: the SPNEGO mechanisms offered, the KDC
 * options, the encryption types asked for, the ticket lifetime and the checksum type of the key
 * in use.
 */
public class KerberosConfig {
	/** The Kerberos V5 GSS mechanism (RFC 1964). */
	public static final ASN1ObjectIdentifier KRB5 = new ASN1ObjectIdentifier("1.2.840.113554.1.2.2");
	public List<ASN1ObjectIdentifier> mechanisms = new ArrayList<ASN1ObjectIdentifier>(List.of(KRB5));
	public EnumSet<KdcOption> options = EnumSet.of(KdcOption.FORWARDABLE, KdcOption.RENEWABLE, KdcOption.CANONICALIZE);
	/** aes256-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96. */
	public int[] etypes = { 18, 17 };
	/** Ticket lifetime asked for, in seconds. */
	public long lifetime = 10 * 3600;
	public int checksumType;

	public int getChecksumType() {
		return checksumType;
	}
}
