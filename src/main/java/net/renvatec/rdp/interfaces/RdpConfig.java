package net.renvatec.rdp.interfaces;

import com.privitra.MonitorDataHandler;
import com.privitra.RedirectInfo;
import com.privitra.gateway.SessionConfig;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

/**
 * Settings of one RDP session: connection, security negotiation, credentials and licensing.
 */
public class RdpConfig extends SessionConfig {
	/** Pick a random server of the list on each connection attempt. */
	public boolean randomIP;
	/** Id of the gateway session, given to the transport. */
	public String gatewaySessionId;
	/** Restrict TLS to a suite a message analyzer can decrypt. */
	public boolean useMessageAnalyzer;
	/** Flags of the server's negotiation response. */
	public ServerCapability serverCapability = new ServerCapability();
	/** Security protocol the server selected (0 RDP, 1 TLS, 2 CredSSP, 4 RDSTLS, 8 CredSSP early user auth). */
	public int selectedProtocol;
	/** The server is a Hyper-V console. */
	public boolean hyperV;
	/** Check the server certificate against the trusted ones and the server name. */
	public boolean trustCertOnly;
	/** The Kerberos realm; a value asks for Kerberos. */
	public String realmKDC;
	public String domain;
	/** Kerberos realms and their KDC addresses; a realm asks for Kerberos. */
	public HashMap<String, List<InetSocketAddress>> domainKDCs;
	public String password;
	/** Client host name sent to the server. */
	public String hostname;
	/** The password is a smart card PIN. */
	public boolean passwordIsPin;
	/** Remote Credential Guard. */
	public boolean remoteGuard;
	/** Use the Kerberos ticket cache. */
	public boolean enableTicketCache;
	/** CredSSP use; 3 means NLA is enforced. */
	public int useCredSSP = 1;
	/** Redirection data of a broker (RDSTLS), cleared once used. */
	public RedirectInfo redirect;
	/** Routing token of the connection request. */
	public byte[] routingToken;
	public boolean built_in_licence;
	public boolean load_licence;
	public boolean save_licence;
	public String licence_path;
	public byte[] hardwareId;
	public boolean licence = true;
	/** Where the session's updates and messages go. */
	public MonitorDataHandler dataProcessor;
	/** Ask for Standard RDP Security (protocol 0) rather than TLS or CredSSP. */
	public boolean rdpSecurity;
	/** Colour depth of the desktop in bits per pixel. */
	public int colorDepth = 16;
	/** Keyboard layout (a Windows input locale id). */
	public int keyboardLayout = 0x409;
	/** Performance flags of the Client Info PDU (wallpaper, animations, ... off). */
	public int performanceFlags;

	/** Whether the server is a Hyper-V console. */
	public boolean isHyperV() {
		return hyperV;
	}

	/** Flags of the server's RDP negotiation response. */
	public static class ServerCapability {
		public boolean extendedClientDataSupported;
		public boolean dynvcGfxSupported;
		public boolean restrictedAdminModeSupported;
		public boolean authModeSupported;
	}
}
