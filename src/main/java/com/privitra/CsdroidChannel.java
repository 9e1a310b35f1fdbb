package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class CsdroidChannel extends AbstractChannel {
    private static final byte[] signature = new byte[] { 0x2d, 0x52, 0x44, 0x50, 0x00 };

    public CsdroidChannel() {
    }

    @Override
    public final String getName() {
        return "CSDROID";
    }

    @Override
    public final int getFlags() {
        return -1071644672;
    }

    @Override
    public final void open() {

    }

    @Override
    public final void close() {

    }

    /**
     * Echoes the payload followed by the 5-byte signature. The bytes pass through a String in the
     * default charset, so non-text bytes may change length.
     */
    @Override
    public final void process(DataView view)
            throws ChannelException, IOException, CryptoException, InterruptedException {
        int length = view.getEnd() - view.getPosition();
        byte[] payload = new String(view.getBytes(length)).getBytes();

        DataView reply = new DataView(5 + payload.length);
        reply.setBytes(payload);
        reply.setBytes(signature);
        reply.markEnd();

        sendData(reply);
    }

}
