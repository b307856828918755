/*
 * Turns milliseconds into a clock string of whole seconds, dropping any remainder.
 */
package com.Selsalio.lagubersinarmahesalenar;

import java.util.Locale;

/** Track times as the music controls show them. */
public class TimeFormat {

	/** "m:ss", or "h:mm:ss" from an hour on; an unknown (negative) time is "0:00". */
	public static String format(int millis) {
		// Example: 65999 ms is 65 s, shown as "1:05"; 3725000 ms is 3725 s, which is 1 h, 2 min
		// and 5 s, shown as "1:02:05". Locale.US keeps the digits ASCII.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
