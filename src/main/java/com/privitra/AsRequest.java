package com.privitra;

import java.io.IOException;


/**
 * AS Kerberos request.
 */
public final class AsRequest extends KerberosRequest {

    /**
     * Client name(principal).
     */
    private PrincipalName clientName;


    /**
     * Kerberos realm.
     */
    private String realm;


    /**
     * User key.
     */
    private EncryptionKey subKey;


    /**
     * Creates instance of class.
     *
     * @param clientName User name.
     * @param targetName Target name.
     * @param realm      Realm name.
     * @param config     KDC request configuration.
     * @param subKey     Session key.
     * @param prebuf     Optional binary data for pre-issued kdc request.
     */
    public AsRequest(PrincipalName clientName, PrincipalName targetName, String realm, KerberosConfig config, EncryptionKey subKey, byte[] prebuf) throws IOException, KerberosException {
        // prebuf is kept as already-encoded request bytes and may be null.
        super(KrbMessageType.KRB_AS_REQ.getValue());
        this.encoded = prebuf;
        this.config = config;
        this.clientName = clientName;
        this.targetName = targetName;
        this.realm = realm;
        this.subKey = subKey;
    }


    /**
     * Gets the owner of the request.
     *
     * @return The name of the requestor.
     */
    @Override
    public final PrincipalName getPrincipalName() {
        // For AS the requestor is the client, while TgsRequest returns the service name.
        return clientName;
    }


}
