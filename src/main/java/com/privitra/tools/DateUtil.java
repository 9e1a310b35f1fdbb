package com.privitra.tools;

/**
 * Date and time text helpers.
 */
public class DateUtil {
	/**
	 * A span of ms as hours and minutes, "h:mm"; a negative span gives "0:00".
	 */
	public static String formatHourMinute(long ms) {
		long minutes = Math.max(0, ms) / 60000;
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}
}
