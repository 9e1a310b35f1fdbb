package com.privitra;

import java.time.Instant;

/**
 * A time to the microsecond: the milliseconds since 1970 (named seconds by the caller) and the
 * microseconds within the last millisecond.
 */
public class CurrentTime {
	public long seconds;
	public int micros;

	public static CurrentTime now() {
		Instant now = Instant.now();
		CurrentTime t = new CurrentTime();
		t.seconds = now.toEpochMilli();
		t.micros = now.getNano() / 1000 % 1000;
		return t;
	}
}
