package com.privitra;

/**
 * Something that holds a ticket for an AP request (KerberosCredentials).
 */
public interface TicketSource {
}
