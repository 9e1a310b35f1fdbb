package com.privitra;

/**
 * The Ticket under the name the U2U reply (KERB-TGT-REPLY) and the TGS request use.
 */
public class TicketPart extends Ticket {
}
