package com.privitra.gateway.connection;

/**
 * One server of the server list, as read from the servers file.
 */
public class Connection implements Cloneable {
	public String id;
	public String name;
	public String server;
	/** rdp, ssh, vnc ...; rdp when not set. */
	public String protocol;
	public boolean disabled;
	public Rdp rdp;
	public Vnc vnc;
	public SshOption ssh;
	private transient int currentConnectionNumber;

	/** RDP logon values of a server. */
	public static class Rdp implements Cloneable {
		public String username;
		public String password;
		public String domain;

		@Override
		public Rdp clone() throws CloneNotSupportedException {
			return (Rdp) super.clone();
		}
	}

	/** VNC logon values of a server. */
	public static class Vnc implements Cloneable {
		public String username;
		public String password;

		@Override
		public Vnc clone() throws CloneNotSupportedException {
			return (Vnc) super.clone();
		}
	}

	public String getServerID() {
		return id == null ? server : id;
	}

	public String getProtocol() {
		return protocol == null ? "rdp" : protocol;
	}

	public int getCurrentConnectionNumber() {
		return currentConnectionNumber;
	}

	/** Counts a session opened (1) or ended (-1) on the server. */
	public synchronized void addConnection(int n) {
		currentConnectionNumber += n;
	}

	/**
	 * A copy whose option objects are copies too, so that clearing them leaves this one intact.
	 */
	@Override
	public Object clone() {
		try {
			Connection c = (Connection) super.clone();
			if (rdp != null) {
				c.rdp = rdp.clone();
			}
			if (vnc != null) {
				c.vnc = vnc.clone();
			}
			if (ssh != null) {
				c.ssh = (SshOption) ssh.clone();
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
