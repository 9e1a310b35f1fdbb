package com.privitra;

import java.io.IOException;

/**
 * Builds a TGS request whose pre-authentication data carries an AP request and a PAC request.
 */
public final class TgsRequest extends KrbRequestBase {
    private PrincipalName     serverName;

    public TgsRequest(PrincipalName serverName, PrincipalName clientName, TicketOptions options, byte[] tgt)
            throws IOException, DvcException {
        super(KrbMessageType.KRB_TGS_REQ.getValue());
        this.tgt = tgt;
        this.options = options;
        this.serverName = serverName;
        this.clientName = clientName;
    }

    @Override
    public final PrincipalName getServerName() {
        return this.serverName;
    }

    /**
     * Entry 0 uses type 1 and wraps the AP request. Entry 1 uses type 167 and asks for a PAC to be
     * included.
     */
    public final void buildMessages(KrbRequestContext ctxt, Ticket[] addlTickets) throws DvcException, IOException {
        KrbPaEntry[] pa = new KrbPaEntry[2];
        ApRequest apReq = this.buildRequest(ctxt, addlTickets);
        pa[0] = new KrbPaEntry(1, apReq);
        PaPacRequest pacReq;
        (pacReq = new PaPacRequest()).setIncludePac(true);
        pa[1] = new KrbPaEntry(167, pacReq);
        paData = pa;

        super.paData = pa;
    }

    private ApRequest buildRequest(KrbRequestContext ctxt, Ticket[] addlTickets) throws DvcException, IOException {
        ApRequest bmrRequest = new ApRequest(ctxt);
        bmrRequest.requestBody = this.buildRequestBody(ctxt, addlTickets);
        // The body must be complete before this line, because the authenticator is the body's
        // encoding encrypted with params.key under TGS_REQ_AUTH.
        bmrRequest.authenticator = KrbCrypto.encrypt(bmrRequest.requestBody.encode(), ctxt.params.key,
                ChannelSettings.TGS_REQ_AUTH);
        return bmrRequest;
    }

    private KdcRequestBody buildRequestBody(KrbRequestContext ctxt, Ticket[] addlTickets)
            throws DvcException, IOException {
        KerberosTime renewTime;
        KdcRequestBody body = new KdcRequestBody();
        body.version = 5;
        body.clientName = ctxt.clientName;
        body.clientRealm = ctxt.clientName.realm;
        body.clientTime = KerberosTime.now();
        body.clientMicros = 0;
        body.subKey = ctxt.params.key;
        body.seqNumber = 0;
        // A renew-till time is sent only when RENEW or RENEWABLE is requested. Otherwise null is
        // passed through.
        if (options.flags.contains(KdcOption.RENEW)
                || options.flags.contains(KdcOption.RENEWABLE)) {
            renewTime = ctxt.params.renewTill;
        } else {
            renewTime = null;
        }

        this.prepareBody(false, renewTime, addlTickets);

        // prepareBody must run first, because the checksum covers this encoding of the message.
        byte[] body_encoding = this.encoder.encode(message);

        ChecksumType checksum_type = ChecksumUtil.typeOf(options.encode());
        Checksum checksum;
        // Unkeyed checksums take no key. Keyed ones use params.key with usage TGS_REQ_AUTH_CKSUM.
        if (checksum_type.isUnkeyedChecksum())
            checksum = ChecksumUtil.compute(checksum_type, body_encoding);
        else
            checksum = ChecksumUtil.compute(checksum_type, body_encoding, ctxt.params.key,
                    ChannelSettings.TGS_REQ_AUTH_CKSUM);

        body.checksum = checksum;
        body.encode();
        return body;
    }
}
