package com.privitra;

/**
 * additionalTickets and authData always start as null. Every other field is stored by reference
 * directly from the constructor arguments.
 */
public final class KdcRequestParams {

    public KdcRequestParams(ChannelData key, Realm realm, PrincipalName serverName, HostAddresses addresses,
            KerberosTime startTime, KerberosTime renewTill, KerberosTime endTime, Realm clientRealm,
            PrincipalName clientName) {
        this.key = key;
        this.realm = realm;
        this.serverName = serverName;
        this.addresses = addresses;
        this.additionalTickets = null;
        this.startTime = startTime;
        this.renewTill = renewTill;
        this.endTime = endTime;
        this.authData = null;
        this.clientRealm = clientRealm;
        this.clientName = clientName;
    }

    public ChannelData   key;
    public Realm           realm;
    public PrincipalName   serverName;
    public HostAddresses   addresses;
    public KerberosTime    additionalTickets;
    public AuthData        authData;
    public KerberosTime    startTime;
    public Realm           clientRealm;
    public PrincipalName   clientName;
    public KerberosTime    renewTill;
    public KerberosTime    endTime;
}
