package com.privitra;

/**
 * An attack the gateway saw, for the monitor.
 */
public class AttackEvent {
	public final long time;
	public final String device;
	public final String type;
	public final String description;

	public AttackEvent(long time, String device, String type, String description) {
		this.time = time;
		this.device = device;
		this.type = type;
		this.description = description;
	}
}
