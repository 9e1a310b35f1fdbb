package com.trilead.ssh2.channel;

/**
 * Told when a session's channel is closed. sshlib has no such hook; the SSH runner calls it when
 * it ends the session.
 */
public interface ChannelListener {
	public void onClose();
}
