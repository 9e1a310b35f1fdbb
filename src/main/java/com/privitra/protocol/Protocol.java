/*
 * Defines a runnable protocol handler, configured with a listener, arguments, auth, SSL, client IP
 * and socket source, that can be stopped.
 */
package com.privitra.protocol;

public interface Protocol extends GetArgs, Runnable {
	public void setListener(ProtocolListener listener);

	public void setArgs(GetValue args);

	public void setBasicAuth(boolean b);

	public void stop();

	public void setSSL(boolean b);

	public void setClientIp(String s);

	public void setSource(SocketSource s);

	public SocketSource getSource();

	public boolean closeAfter();

}
