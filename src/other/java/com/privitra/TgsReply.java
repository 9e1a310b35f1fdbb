package com.privitra;

import java.io.IOException;

public final class TgsReply extends KrbReplyBase {

    public TgsReply() {
        super(KrbMessageType.KRB_TGS_REP.getValue());
    }

    public KdcReplyPart reply;

    public final void decryptReply(ChannelData key) throws DvcException, IOException {

        // If there is no encrypted part, reply keeps its previous value.
        if (encPart != null) {
            byte[] reply_bytes;
            try {
                // Tries session-key usage first. If subkey usage also fails, that exception
                // reaches the caller.
                reply_bytes = KrbCrypto.decrypt(encPart, key, ChannelSettings.TGS_REP_ENCPART_SESSKEY);
            } catch (DvcException exception) {
                reply_bytes = KrbCrypto.decrypt(encPart, key, ChannelSettings.TGS_REP_ENCPART_SUBKEY);
            }

            reply = new KdcReplyPart();
            reply.decode(reply_bytes);
        }
    }
}
