package com.privitra;

/**
 * Something that holds a ticket for an AP request with options (KerberosCredentials).
 */
public interface TicketProvider {
}
