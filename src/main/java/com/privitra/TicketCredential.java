package com.privitra;

/**
 * A ticket-granting ticket's credential for the TGS request: the client it names
 * (serverName, the name the TGS request file uses) and the decrypted part of its reply.
 */
public class TicketCredential {
	public PrincipalName serverName;
	public AsRepPart ticket;

	public TicketCredential(PrincipalName client, AsRepPart ticket) {
		this.serverName = client;
		this.ticket = ticket;
	}
}
