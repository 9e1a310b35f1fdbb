/*
 * Converts between epoch milliseconds and the UTC GeneralizedTime text of Kerberos at whole-second
 * precision: parsing reads the first fourteen characters, now() truncates to the second, and
 * toAsn1 formats back with a trailing Z.
 */
package com.privitra;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.DERGeneralizedTime;

/**
 * KerberosTime (RFC 4120 5.2.3): a GeneralizedTime in whole seconds, UTC.
 */
public class KerberosTime {
	public final long millis;

	private KerberosTime(long millis) {
		this.millis = millis;
	}

	/** The time of a GeneralizedTime string such as 20240101120000Z. */
	public KerberosTime(String generalizedTime) throws KerberosException {
		try {
			// Keeps only yyyyMMddHHmmss, dropping any fraction and the Z; text shorter than
			// fourteen characters throws IndexOutOfBoundsException, which becomes a
			// KerberosException.
			this.millis = format().parse(generalizedTime.substring(0, 14)).getTime();
		} catch (ParseException | IndexOutOfBoundsException e) {
			throw new KerberosException("Invalid KerberosTime " + generalizedTime);
		}
	}

	public static KerberosTime now() {
		// Truncates to the second, e.g. 1700000000789 becomes 1700000000000.
		return new KerberosTime(System.currentTimeMillis() / 1000 * 1000);
	}

	/** This time plus the seconds. */
	public KerberosTime plus(long seconds) {
		return new KerberosTime(millis + seconds * 1000);
	}

	public DERGeneralizedTime toAsn1() {
		return new DERGeneralizedTime(format().format(new Date(millis)) + "Z");
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
