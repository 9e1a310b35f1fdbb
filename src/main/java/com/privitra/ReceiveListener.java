package com.privitra;

/**
 * Takes a message to send on (the same as DataSender).
 */
public interface ReceiveListener extends DataSender {
}
