package com.privitra;

/**
 * A ticket an AP request presents.
 */
public class KerberosCredentials implements TicketSource, TicketProvider {
	public Ticket ticket;

	public KerberosCredentials(Ticket ticket) {
		this.ticket = ticket;
	}
}
