/*
 * Represents a TGS request that keeps the service name as its owner. makeAuthenticator takes the
 * server name, session key and renew limit from a ticket credential and places them in a
 * TgsReqBody. It then runs the inherited fillBody, encodes the request body through bodyEncoder,
 * and attaches a keyed checksum of those bytes to the returned body.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.kerberos.type.KdcOption;

/**
 * TGS-REQ.
 */
public final class TgsRequest extends KerberosRequest {

    /**
     * Service name(server).
     */
    private PrincipalName serverName;


    /**
     * Creates instance of class.
     *
     * @param serverName Service name
     * @param targetName Target name
     * @param config     KDC request configuration
     * @param prebuf     Optional binary data for pre-issued kdc request.
     */
    public TgsRequest(PrincipalName serverName, PrincipalName targetName, KerberosConfig config, byte[] prebuf) throws IOException, KerberosException {
        super(KrbMessageType.KRB_TGS_REQ.getValue());
        // A non-null prebuf is kept as the request's encoded form, as in AsRequest.
        this.encoded = prebuf;
        this.config = config;
        this.serverName = serverName;
        this.targetName = targetName;
    }


    /**
     * Gets the owner of the request.
     *
     * @return The name of the requestor.
     */
    @Override
    public final PrincipalName getPrincipalName() {
        // For a TGS request, the service name serves as the requestor name.
        return serverName;
    }


    public TgsReqBody makeAuthenticator(TicketCredential ticketEntry, TicketPart[] newTickets) throws KerberosException, IOException {
        TgsReqBody reqBody = new TgsReqBody();
        reqBody.pvno = 5;
        reqBody.serviceName = ticketEntry.serverName;
        reqBody.realm = ticketEntry.serverName.realm;
        // till is set to the current time, not to a future end time.
        reqBody.till = KerberosTime.now();
        reqBody.kdcOptions = 0;
        reqBody.encKey = ticketEntry.ticket.sessionKey;
        reqBody.nonce = 0;
        KerberosTime srvRenewTill = null;
        // The ticket's renew limit is passed on only when RENEW or RENEWABLE is among the
        // configured options; otherwise fillBody receives null.
        if (config.options.contains(KdcOption.RENEW) || config.options.contains(KdcOption.RENEWABLE)) {
            srvRenewTill = ticketEntry.ticket.renewTill;
        }
        boolean pac = false;
        fillBody(pac, srvRenewTill, newTickets);
        // The bytes that get checksummed come from bodyEncoder and requestFlags, not from reqBody
        // itself.
        byte[] reqBodyBytes = bodyEncoder.encode(requestFlags);
        System.out.println("==== KdcTgsRequest makeAuthenticator() reqBodyBytes len = " + reqBodyBytes.length + "\n" + ByteUtils.toHexString(reqBodyBytes));

        ChecksumType cksumType = ChecksumFactory.typeOf(config.getChecksumType());
        System.out.println("==== KdcTgsRequest makeAuthenticator() cksumType = " + cksumType.getName());

        // The checksum is keyed with the ticket's session key under the TGS_REQ_AUTH_CKSUM usage,
        // so the same key must be in reqBody.encKey.
        EncryptedData auth = ChecksumFactory.compute(reqBodyBytes, cksumType, ticketEntry.ticket.sessionKey, KeyUsage.TGS_REQ_AUTH_CKSUM);
        System.out.println("==== KdcTgsRequest makeAuthenticator() tgt sessionKey bytes len = " + ticketEntry.ticket.sessionKey.keyValue.length);
        reqBody.encryptedAuth = auth;

        byte[] plainAuthenticator = reqBody.encode();
        System.out.println("==== KdcTgsRequest makeAuthenticator() plainAuthenticator asn1 len = " + plainAuthenticator.length + "\n" + ByteUtils.toHexString(plainAuthenticator));

        return reqBody;
    }


}
