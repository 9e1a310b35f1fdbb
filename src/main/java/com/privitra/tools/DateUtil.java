package com.privitra.tools;

/**
 * Date and time helpers.
 */
public class DateUtil {
	/**
	 * A span of ms as hours and minutes, "h:mm"; a negative span gives "0:00".
	 */
	public static String formatHourMinute(long ms) {
		long minutes = Math.max(0, ms) / 60000;
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}

	/** Milliseconds since 1970 as a Windows FILETIME (100 ns units since 1601). */
	public static long convertToWin32EpochTime(long ms) {
		return (ms + 11644473600000L) * 10000;
	}
}
