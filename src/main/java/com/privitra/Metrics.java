/*
 * Registers the gateway's session and login counters and an active-session gauge once, when the
 * class loads, on the global OpenTelemetry meter; callers add to the counters and set the gauge
 * through these static fields.
 */
package com.privitra;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongGauge;
import io.opentelemetry.api.metrics.Meter;

/**
 * The session counters, through the OpenTelemetry API (no-ops while no SDK is installed).
 */
public class Metrics {
	private static final Meter meter = GlobalOpenTelemetry.getMeter("com.privitra.gateway");

	public static final LongCounter totalConnections = meter.counterBuilder("gateway.sessions.created").build();
	public static final LongCounter joinedSessions = meter.counterBuilder("gateway.sessions.joined").build();
	public static final LongCounter successfulLogins = meter.counterBuilder("gateway.logins.successful").build();
	public static final LongCounter failedLogins = meter.counterBuilder("gateway.logins.failed").build();
	public static final LongCounter closedJoinedSessions = meter.counterBuilder("gateway.sessions.joined.closed").build();
	/**
	 * Records set values, so the active count can fall as well as rise, unlike the counters above.
	 */
	public static final LongGauge activeClients = meter.gaugeBuilder("gateway.sessions.active").ofLongs().build();
}
