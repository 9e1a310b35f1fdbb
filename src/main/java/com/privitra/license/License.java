package com.privitra.license;

/**
 * The product licence in force. Only LicenseLoader makes a licensed one; until then the gateway
 * runs with the unlicensed licence, which is never valid.
 */
public class License {
	/** Feature bits the licence grants. */
	public int arg2;
	private final boolean valid;
	private final long expires;

	public License(boolean valid, int features, long expires) {
		this.valid = valid;
		this.arg2 = features;
		this.expires = expires;
	}

	/**
	 * The licence of a gateway that has none.
	 */
	public static License unlicensed() {
		return new License(false, 0, 0);
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expires;
	}

	public long daysleft() {
		return Math.max(0, (expires - System.currentTimeMillis()) / 86400000L);
	}

	public String toJson(Object options) {
		return "{\"valid\":" + valid + ",\"expired\":" + isExpired() + ",\"daysLeft\":" + daysleft()
				+ ",\"features\":" + arg2 + "}";
	}
}
