package com.privitra;

import com.privitra.network.SSLFactoryInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.rdp.RemoteGuardCallbackOperation;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Drives the connection to one of several servers, starts TLS over it and runs CredSSP
 * authentication with Kerberos or NTLM. For smart card logon it trades messages with the client
 * through the DataSender and the forward DVC callbacks. The authenticating thread blocks until
 * those callbacks set the matching flags, the connection is closed or the wait's time is up.
 */
public class CredSspAuthenticator implements DataSink, DataListener, HandshakeCompletedListener {

	/**
	 * Socket connected to the target server
	 */
	public Socket socket = null;
	
	/**
	 * Buffered input stream of the current socket
	 */
	private BufferedInputStream inputStream = null;
	
	/**
	 * Buffered output stream of the current socket
	 */
	private BufferedOutputStream outputStream = null;
	
	/**
	 * Whether a random server is picked on each connection attempt
	 */
	private boolean loadBalance;
	
	/**
	 * TLS socket layered over the plain socket
	 */
	private SSLSocket sslSocket;
	
	/**
	 * Random number generator used for load balancing
	 */
	private static Random random;
	
	/**
	 * Cipher suites to enable on the TLS socket, if set
	 */
	public String[] cipherSuites;
	
	/**
	 * Lock used to wait for the TLS handshake
	 */
	private Object handshakeLock = new Object();
	
	/**
	 * Set once the TLS handshake has completed
	 */
	private volatile boolean handshakeDone;
	
	/**
	 * Lock used to wait for the smart card certificates during Kerberos authentication
	 */
	private Object kerberosLock = new Object();

	/**
	 * Set once the smart card certificates have been received
	 */
	private volatile boolean certificatesReceived = false;

	/**
	 * Set while the smart card Kerberos authentication is waiting for the client
	 */
	private volatile boolean kerberosWaiting = false;
	
	/**
	 * Lock used to wait for the AuthPack during Kerberos authentication
	 */
	private Object authPackLock = new Object();

	/**
	 * Set once the AuthPack has been received
	 */
	private volatile boolean authPackReceived = false;
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(CredSspAuthenticator.class.getName());

	
	/**
	 * Name of the server that was connected to
	 */
	private String serverName;
	
	/**
	 * Host name passed to the Kerberos authentication
	 */
	private String hostName;
	
	/**
	 * Authentication session
	 */
	private CredSspSession authSession;

	/**
	 * Sends smart card messages to the client
	 */
	private DataSender dataSender;

	/**
	 * The constructor
	 * @param loadBalance whether a random server is picked on each connection attempt
	 * @param dataSender sender of smart card messages
	 * @param hostName host name passed to the Kerberos authentication
	 */
	public CredSspAuthenticator(boolean loadBalance, DataSender dataSender, String hostName) {
		this.loadBalance = loadBalance;
		this.dataSender = dataSender;
		this.hostName = hostName;
		
		// The generator is static and shared by all instances. It is created only when the first
		// load-balancing instance is built, so instances without load balancing never touch it.
		if (loadBalance == true) {
			if (random == null) {
				random = new Random();
			}
		}
	}

	/**
	 * Connects socket to the target server and returns one of the servers specified in servers parameter
	 * @param servers An array of server information used to connect to the target terminal server
	 * @param localAddress Local address to bind to, optionally followed by ":port"
	 * @return The server address that has been connected to
	 * @throws IOException If no connection could be created to the last candidate server
	 */
	private ServerAddress connectToServer(ServerAddress[] servers, String localAddress) throws IOException {
		
			boolean lastServer = false;
			int server;
			
			// Each attempt uses the next index, or a random one with load balancing, so a random
			// pick may repeat a server. Only the failure on the final attempt is thrown; earlier
			// failures are logged and the next attempt follows.
			for (server = 0; server < servers.length; ++server) {
				
				// Throw the exception thrown by the last candidate server
				if (server == servers.length - 1) {
					lastServer = true;
				}

				try {
					int actualServer = server;
					if (loadBalance == true) {
						actualServer = random.nextInt(servers.length);
					}

					// A socket passed in to connect() is used as it is; otherwise, and after a
					// failed attempt, one is created.
					if (socket == null) {
						// Create a socket if there is none
						socket = new Socket();
					}

					socket.setTcpNoDelay(true);
					socket.setKeepAlive(true);
					
					// Closing waits up to 5 seconds for unsent data
					socket.setSoLinger(true, 5);
					

					//
					// If localAddress is set, the socket should be bound to localAddress
					//
					if (localAddress != null) {
						int localPort = 0;
						int index = localAddress.indexOf(':');
						if (index > 0) {
							localPort = Integer.parseInt(localAddress.substring(index + 1));
							localAddress = localAddress.substring(0, index);
						}
						try {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("Binding to local address:" + localAddress + " port:" + localPort);
							}
							socket.bind(new InetSocketAddress(localAddress, localPort));
						} catch (Throwable e) {
							logger.log(Level.SEVERE, "Failed to bind local address:" + localAddress + " port:" + localPort);
						}
					}

					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Socket connect " + server + ", server:" + servers[actualServer].host + " port:" + servers[actualServer].port);
					}

					// The 300000 here is the time out value for connection establishment. The SO_TIMEOUT
					// parameter doesn't affect this connection timeout.
					socket.connect(new InetSocketAddress(servers[actualServer].host, servers[actualServer].port), 300000);
					
					// Reads on the socket block without a timeout
					socket.setSoTimeout(0);
					
		            // Save the server that is connected
		            server = actualServer;
		            serverName = servers[server].host;
				}
				catch (IOException e) {
					logger.info("Failed to connect to the target");
					if (lastServer) {
						throw e;
					}
					// A failed connect closes the socket
					socket = null;
					continue;
				}

				break;
			}
			// If servers is empty, the loop body never runs and this index throws
			// ArrayIndexOutOfBoundsException.
			return servers[server];
		}

	/**
	 * The connect method called to connect to a specified server address
	 * @param servers An array of server information used to connect to the target terminal server
	 * @param localAddress Local address to bind to, optionally followed by ":port"
	 * @param socket Socket to connect, or null to create a new one
	 * @return The server address that has been connected to
	 * @throws IOException If no connection could be created
	 * @throws CredSspException
	 * @throws CryptoException
	 */
	public final ServerAddress connect(ServerAddress[] servers, String localAddress, Socket socket)
			throws IOException, CredSspException, CryptoException {
		this.socket = socket;
		ServerAddress server = connectToServer(servers, localAddress);

		// The streams wrap the plain socket until startTls() replaces them with the TLS streams.
		inputStream = new BufferedInputStream(this.socket.getInputStream());
		outputStream = new BufferedOutputStream(this.socket.getOutputStream());
		return server;
	}

	/**
	 * The method called to send out requested data; does nothing if the socket is closed
	 * @param view The data to be sent out
	 * @throws IOException If the view has no end position or data transmission failed
	 */
	public final synchronized void sendView(DataView view) throws IOException {
		// Sending after close() silently drops the data.
		if (socket == null || outputStream == null) {
			return;
		}

		// An end position of 0 means nothing was marked for sending.
		if (view.getEnd() > 0) {
			view.sendFully(outputStream);
		} else {
			throw new IOException("No end position!");
		}
	}

	/**
	 * The method called to receive data into a view
	 * @param view The view into which received data is read
	 * @param dataLen The length of received data
	 * @throws IOException If data reception failed
	 */
	public final void receiveView(DataView view, int dataLen) throws IOException {
		view.readFully(inputStream, dataLen);
		// The end is placed dataLen bytes past the current position, so the view covers exactly
		// the bytes just read.
		view.markEnd(view.getPosition() + dataLen);
	}

	/**
	 * Reads from the socket until buff is filled up
	 * @param buff The buffer in which data is read into
	 * @throws IOException If data reception failed
	 */
	public final void readFully(byte[] buff) throws IOException {		
		DataView.readFully(inputStream, buff, 0, buff.length);
	}

	/**
	 * Reads a single byte of data from the socket
	 * @return The single byte read
	 * @throws IOException If data reception failed
	 * @throws EOFException If the end of the stream has been reached
	 */
	public final int readByte() throws IOException {
		int val = inputStream.read();
		// read() returns -1 at the end of the stream, which is reported as EOFException rather
		// than returned.
		if (val < 0) {
			throw new EOFException();
		} else {
			return (val);
		}
	}

	/**
	 * Starts TLS over the connected socket
	 * @param useDefaultTrust true: the default SSL socket factory is used and the server certificate is checked
	 * against the server name. false: the socket factory from SSLFactoryInstance is used
	 * @throws IOException If the handshake or data reception failed
	 * @throws KeyManagementException Invalid key
	 * @throws NoSuchAlgorithmException Invalid SSL algorithms and thus cipher suites
	 */
	public final void startTls(boolean useDefaultTrust) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		
		// Initialize SSL socket by default Socket Factory or self customized SSL socket factory
		SSLSocketFactory factory = null;
		if (useDefaultTrust) {
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		} else {
			factory = SSLFactoryInstance.get();
		}
		
		// autoClose is true, so closing the TLS socket also closes the plain one. The peer is
		// given by IP address; the name check against serverName is done after the handshake.
		sslSocket = (SSLSocket) factory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		
		// Use self defined cipher suites to replace the default ones
		if (cipherSuites != null) {
			try {
				// An unsupported suite makes this throw. The exception is only printed, and the
				// default suites stay enabled.
				sslSocket.setEnabledCipherSuites(cipherSuites);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		// Be notified when the handshake has completed
		sslSocket.addHandshakeCompletedListener(this);

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("TLS handshake, server:" + sslSocket.getInetAddress().toString()+ "CipherSuites: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
		}
		sslSocket.startHandshake();

		// Wait for the handshake to finish before continue
		while (handshakeDone == false) {
			synchronized (handshakeLock) {
				try {
					// Wait for maximum 7 seconds, unless notifyAll() is called earlier
					handshakeLock.wait(7000);
				}
				catch (InterruptedException e) {
					// Check the flag again
				}
			}
		}
		if (logger.isLoggable(Level.FINE))
			logger.fine("TLS handshake finished, server:" + sslSocket.getInetAddress().toString()
					+ " cipher suite:" + sslSocket.getSession().getCipherSuite()
					+ " protocol: " + sslSocket.getSession().getProtocol());

		// verify() throws if the certificate does not match serverName, so the streams are not
		// switched to TLS. The first certificate of the chain is the server's own.
		if (useDefaultTrust) {
			// Check that the peer certificate matches the name of the connected server
			X509Certificate peerCertificate = (X509Certificate)sslSocket.getSession().getPeerCertificates()[0];

			new DefaultHostnameVerifier().verify(serverName, peerCertificate);
		}

		// Reset I/O streams to the I/O streams wrapped by SSL socket
		inputStream = new BufferedInputStream(sslSocket.getInputStream());
		outputStream = new BufferedOutputStream(sslSocket.getOutputStream());
	}

	/**
	 * The method called to close both SSL socket and normal socket
	 */
	public final void close() {

		// A second call returns here, since the first one clears socket.
		if (socket == null) {
			return;
		}
		
		try {
			if (sslSocket == null) {
				
				// Close socket input stream and output stream
				socket.shutdownInput();
				socket.shutdownOutput();
			} else {
				
				// Set handshake done and notify the waiting threads
				if (handshakeDone == false) {
					// This releases a thread still waiting in startTls(); handshakeCompleted()
					// does not use the event, so null is passed.
					handshakeCompleted(null);
				}
				
				// Close SSL socket input stream and output stream
				sslSocket.shutdownInput();
				sslSocket.shutdownOutput();
			}
			
			// Close buffered input stream and output stream
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (Throwable thr) {
			// Ignored, the socket is closed below
		} finally {
			
			// No matter what happens, the socket must be closed
			try {
				// This runs even if a shutdown or stream close above threw, for example on a
				// socket that was already shut down.
				socket.close();
			} catch (Throwable e) {
				
				e.printStackTrace();
			}
			
			// Clear all references
			socket = null;
			sslSocket = null;
			inputStream = null;
			outputStream = null;
		}

		// Wake up the threads waiting in the Kerberos authentication
		if (kerberosWaiting) {
			synchronized (kerberosLock) {
				kerberosLock.notifyAll();
			}
			synchronized (authPackLock) {
				authPackLock.notifyAll();
			}
		}
	}

	/**
	 * Authenticates with Kerberos if a domain or realms are given, otherwise or if Kerberos fails with NTLM
	 * @param domain Domain; Kerberos is tried if it is not empty
	 * @param userName User name
	 * @param realms List of Kerberos realms; Kerberos is tried if it is not empty
	 * @param password Password
	 * @param description Description
	 * @param hostName Host name
	 * @param isSmartCard true: smart card logon. false: password logon
	 * @param useCache Whether or not to use Kerberos credential cache
	 * @param isTSGatewayUsed true: Terminal Services Gateway is used. false: Terminal Services Gateway is NOT used
	 * @throws IOException If data transmission or reception failed
	 * @throws CredSspException CredSSP authentication failed
	 * @throws NtlmAuthException NTLM authentication failed
	 */
	public final void authenticate(String domain, String userName, HashMap<String, List<InetSocketAddress>> realms, String password, 
			String description, String hostName, boolean isSmartCard, boolean useCache, boolean isTSGatewayUsed) throws IOException, CredSspException, NtlmAuthException {
		// startTls() must have run first, since the key comes from the TLS session. The encoded
		// key is passed through DerEncoder before it is used in the public key proofs.
		byte[] serverKey = sslSocket.getSession().getPeerCertificates()[0].getPublicKey().getEncoded();

		DerEncoder encoder = new DerEncoder();
		encoder.write(new TsInput(serverKey));
		serverKey = encoder.bytes;
		
		TsOutput os = new TsOutput(outputStream);
		TsInput is = new TsInput(inputStream);
		this.authSession = new CredSspSession(this);
		boolean kerberosSucceeded = false;
		
		// Kerberos is tried only if a domain or realms are given
		if ((domain != null && domain.length() > 0) || (realms != null && realms.isEmpty() == false)) {
			try {
				logger.log(Level.INFO, "Start Kerberos authentication...");
				authSession.initKerberos(domain, userName, realms, password, description, serverName, isSmartCard, useCache, isTSGatewayUsed);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to initialize Kerberos authentication: ", e);
			}
			
			if (isSmartCard) {
				try {
					logger.log(Level.INFO, "Requesting smart card certificates from client...");
					// Subtype 1 asks the client for certificates. The client answers with subtype
					// 2, which carries the PIN and UPN and is handled in
					// dataReceivedInForwardDVC().
					sendMessage(null, (byte) 1);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Kerberos auth failed", e);
				}

				// Wait for certificates to be received
				kerberosWaiting = true;
				// The wait lasts up to 5 * 60 * 1000 = 300000 ms. The loop ends when a subtype 2
				// message sets the flag, close() has closed the connection, the time is up, or
				// there is no dataSender to ask the client.
				long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
				while (certificatesReceived == false && socket != null && dataSender != null && System.currentTimeMillis() < deadline) {
					synchronized (kerberosLock) {
						try {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("Kerberos authentication thread is now waiting for certificates for 7 minutes...");
							}
							kerberosLock.wait(5 * 60 * 1000);
						} catch (InterruptedException e) {
							// Check the flag again
						}
					}
				}
				
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("==== Kerberos authentication thread is now resumed ...");
				}
				
				try {
					logger.log(Level.INFO, "Building Kerberos authPack...");
					byte[] authPack = authSession.buildAuthPack();
					
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("AuthPack built as: " + Arrays.toString(authPack));
					}
					// Subtype 3 carries the AuthPack to the client, which answers with subtype 4.
					sendMessage(authPack, (byte) 3);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Kerberos auth failed", e);
				}
				
				// Wait for AuthPack to be received
				deadline = System.currentTimeMillis() + 3 * 60 * 1000;
				while (authPackReceived == false && socket != null && dataSender != null && System.currentTimeMillis() < deadline) {
					synchronized (authPackLock) {
						try {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("Kerberos authentication thread is now waiting for AuthPack for 3 minutes ...");
							}
							// Each wait lasts 30 * 1000 = 30000 ms, for 3 minutes in all. The loop
							// ends as the one above, on a subtype 4 message.
							authPackLock.wait(30 * 1000);
						} catch (InterruptedException e) {
							// Check the flag again
						}
					}
				}
				kerberosWaiting = false;
			}
			
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Kerberos authentication thread is now resumed ...");
			}

			try {
				
				// Both the hostName argument and the one given to the constructor are passed on.
				authSession.authenticateKerberos(domain, userName, realms, password, description, serverKey, os, is, hostName, serverName, isSmartCard, useCache, this.hostName, isTSGatewayUsed);
				kerberosSucceeded = true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Kerberos auth failed", e);
			}
		}
		
		if (kerberosSucceeded == false) {
			try {
				logger.log(Level.INFO, "Start NTLM authentication...");
				authSession.ntlm = new NtlmContext(userName, password, description, hostName);

				// Send the NTLM negotiate message
				TsRequest negotiate = new TsRequest();
				// Every request sent here uses version 6, whatever version the server reports.
				negotiate.version = 6;
				negotiate.negoTokens = new NegoData(new byte[1][]);
				byte[] negotiateMessage = NtlmContext.createNegotiateMessage();
				negotiate.negoTokens.tokens[0] = negotiateMessage;
				negotiate.authInfo = null;
				negotiate.pubKeyAuth = null;
				negotiate.write(os);
				os.stream.flush();
				CredSspSession.logger.fine("writeNtlmNegociate");

				// Read the NTLM challenge
				authSession.challenge = new TsRequest();
				authSession.challenge.read(is);
				CredSspSession.logger.fine("readNtlmChallenge, versoin:" + authSession.challenge.version);
				// The session version is only ever raised to the server's version. It then decides
				// below which form the public key proof takes.
				if (authSession.challenge.version > authSession.version) {
					authSession.version = authSession.challenge.version;
				}
				// Exactly one NTLM token is expected in the challenge.
				if (authSession.challenge.negoTokens.tokens.length != 1) {
					throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: "
							+ authSession.challenge.negoTokens.tokens.length);
				}

				// Send the NTLM authenticate message together with the encrypted public key proof
				TsRequest authenticate = new TsRequest();
				authenticate.version = 6;
				authenticate.negoTokens = new NegoData(new byte[1][]);
				authenticate.negoTokens.tokens[0] = authSession.ntlm.createAuthenticateMessage(
						authSession.challenge.negoTokens.tokens[0], negotiateMessage);
				authenticate.authInfo = null;
				// pubKeyAuth is a 16-byte signature followed by the sealed data. Before version 5
				// the sealed data is the server key itself, so a 270-byte key gives 286 bytes.
				if (authSession.version < 5) {
					authenticate.pubKeyAuth = new byte[serverKey.length + 16];
					authSession.ntlm.seal(serverKey, authenticate.pubKeyAuth, serverKey.length);
					System.arraycopy(authSession.ntlm.sign(serverKey, serverKey.length), 0, authenticate.pubKeyAuth, 0, 16);
				} else {
					// From version 5 on, a hash over a client nonce and the public key is sent
					SecureRandom secureRandom = new SecureRandom();
					byte[] nonce = new byte[32];
					secureRandom.nextBytes(nonce);
					authenticate.clientNonce = nonce;
					// From version 5 the data is SHA-256 over the magic, the nonce and the key.
					// That makes 32 bytes, so pubKeyAuth is 48 bytes.
					authSession.digest = MessageDigest.getInstance("SHA-256");
					authSession.digest.update(CredSspSession.CLIENT_SERVER_HASH_MAGIC);
					authSession.digest.update(nonce);
					authSession.digest.update(serverKey);
					byte[] clientServerHash = authSession.digest.digest();
					// The digest is reset so that it can compute the server-to-client hash later.
					authSession.digest.reset();
					int length = clientServerHash.length;
					authenticate.pubKeyAuth = new byte[length + 16];
					authSession.ntlm.seal(clientServerHash, authenticate.pubKeyAuth, length);
					System.arraycopy(authSession.ntlm.sign(clientServerHash, length), 0, authenticate.pubKeyAuth, 0, 16);
				}
				authenticate.write(os);
				os.stream.flush();
				// This is null before version 5, where no nonce is sent.
				byte[] clientNonce = authenticate.clientNonce;
				CredSspSession.logger.fine("writeAuthenticatoin");

				// Read the server's public key proof
				TsRequest response = new TsRequest();
				try {
					response.read(is);
					// Any positive error code from the server fails the authentication.
					if (response.errorCode > 0) {
						CredSspSession.logger.severe("PublicKeyRequest, error code: " + response.errorCode);
						throw new CredSspException("CredSSP auth error:" + response.errorCode);
					}
				} catch (IOException e) {
					CredSspSession.logger.log(Level.SEVERE, "AuthResp, error: " + response.errorCode, e);
					throw new CredSspException(e.getMessage() + "\r\nWrong credentials for NLA");
				}
				if (response.pubKeyAuth == null) {
					throw new RuntimeException("PubKeyAuth expected in TsRequest. error:" + response.errorCode);
				}
				// The first 16 bytes are the signature and the rest is sealed. The rest is
				// unsealed in place before the signature is checked.
				authSession.ntlm.unsealCipher.process(response.pubKeyAuth, 16, response.pubKeyAuth.length - 16,
						response.pubKeyAuth, 16);
				authSession.ntlm.verifySignature(response.pubKeyAuth, response.pubKeyAuth.length - 16, response.pubKeyAuth);
				byte[] serverProof = new byte[response.pubKeyAuth.length - 16];
				System.arraycopy(response.pubKeyAuth, 16, serverProof, 0, serverProof.length);
				if (authSession.version < 5) {
					// The server returns the key with its first byte raised by one, so lowering it
					// restores the key. Byte arithmetic wraps: a byte sent back as 0x00 becomes
					// 0xFF again.
					serverProof[0]--;
					if (!Arrays.equals(serverKey, serverProof)) {
						throw new CredSspException("Invalid public key from the server");
					}
				} else {
					// The server hash uses a different magic but the same nonce and key as the
					// client hash.
					authSession.digest.update(CredSspSession.SERVER_CLIENT_HASH_MAGIC);
					authSession.digest.update(clientNonce);
					authSession.digest.update(serverKey);
					if (!Arrays.equals(authSession.digest.digest(), serverProof)) {
						throw new CredSspException("Invalid SeverClientHash, probaby man in the middle attack.");
					}
				}

				// Send the encrypted credentials
				byte[] credentials = new TsCredentials(userName, password, description).encode();
				TsRequest credentialsRequest = new TsRequest();
				credentialsRequest.version = 6;
				// The credentials use the same layout: a 16-byte signature followed by the sealed
				// data.
				credentialsRequest.authInfo = new byte[credentials.length + 16];
				authSession.ntlm.seal(credentials, credentialsRequest.authInfo, credentials.length);
				System.arraycopy(authSession.ntlm.sign(credentials, credentials.length), 0, credentialsRequest.authInfo, 0, 16);
				credentialsRequest.write(os);
				os.stream.flush();
				CredSspSession.logger.fine("NTLM auth finished");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "NTLM Auth", e);
				
				NtlmAuthException authException = new NtlmAuthException(e);
				// The host is taken from the Kerberos realm if a Kerberos context exists,
				// otherwise from the NTLM target name. An empty user falls back to the userName
				// argument.
				authException.host = authSession.kerberos != null ? authSession.kerberos.realm.toString() :
					authSession.ntlm != null ? authSession.ntlm.targetName : null;
				authException.user = authSession.ntlm != null ? authSession.ntlm.userName : null;
				authException.domain = authSession.ntlm != null ? authSession.ntlm.domain : null;
				if (authException.user == null || authException.user.length() == 0) {
					authException.user = userName;
				}
				throw authException;
			}
		}
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		// The event is not used, which allows close() to call this with null.
		synchronized (handshakeLock) {
			// Set handshakeDone and notify all waiting threads
			handshakeDone = true;
			handshakeLock.notifyAll();
		}
	}

	@Override
	public void dataReceivedInForwardDVC(DataView data) throws ForwardDvcException {
		// Messages that arrive before authenticate() has created a session are dropped.
		if (authSession == null) {
			// Ignored until an authentication session exists
		}
		else {
			int subType;
			switch (subType = data.getByte()) {
			case 2:
				String pin = null;
				String upn = null;
				
				if (authSession != null) {
					int len;
					// The layout is a 32-bit little-endian length followed by ASCII text, first
					// for the PIN, then for the UPN. A length of 0 leaves the value null.
					if ((len = (int)data.getLittleEndian32()) > 0) {
						pin = data.getAscllString(len);
					}
					if ((len = (int)data.getLittleEndian32()) > 0) {
						upn = data.getAscllString(len);
					}
					
					// Associate received values with current Kerberos authentication
					if (authSession != null && authSession.kerberos != null && authSession.kerberos.smartCard) {
						if (upn == null || !upn.contains("@")) {
							throw new ForwardDvcException("Failed to parse received UPN: ".concat(String.valueOf(upn)));
						}
						String[] upnParts = upn.split("@");
						authSession.kerberos.user = upnParts[0];
						authSession.kerberos.realm = new KerberosRealm(upnParts[1]);
						authSession.kerberos.clientPrincipal = authSession.kerberos.parsePrincipal(upn);
					}
					if (authSession != null && authSession.kerberos != null && authSession.kerberos.smartCard) {
						authSession.kerberos.pin = pin;
					}
				}
				
				// The flag is set even without a smart card Kerberos context, so the waiting
				// thread always resumes.
				synchronized (kerberosLock) {
					certificatesReceived = true;
					kerberosLock.notifyAll();
				}
				break;
			case 4:
				if (authSession != null) {
					// The layout is a 32-bit little-endian length followed by the AuthPack bytes.
					int len = (int)data.getLittleEndian32();
					byte[] authPack = data.getBytes(len);
					if (authSession != null && authSession.kerberos != null) {
						authSession.kerberos.authPack = authPack;
					}
				}
				
				synchronized (authPackLock) {
					authPackReceived = true;
					authPackLock.notifyAll();
				}
				break;
			case 6:
				if (authSession.kerberos != null) {
					// Decode the ReplyKeyPack sequence
					ReplyKeyPack replyKeyPack = new ReplyKeyPack();
					try {
						// Tag 0 holds the EncryptionKey and tag 1 the Checksum; any other tag is
						// skipped.
						Enumeration elements = AsnSequence.parse(data.getAvailableBytes()).elements();
						while (elements.hasMoreElements()) {
							AsnTagged tagged;
							switch ((tagged = AsnTaggedFactory.from(elements.nextElement())).tagNo) {
							case 0: {
								AsnConstructed keySequence = AsnSequence.fromTagged(tagged);
								replyKeyPack.replyKey = new EncryptionKey();
								replyKeyPack.replyKey.decode(keySequence);
								System.out.println("==== ReplyKeyPack Key type = " + replyKeyPack.replyKey.keyType);
								System.out.println("==== ReplyKeyPack Key len = " + replyKeyPack.replyKey.keyValue.length);
								continue;
							}
							case 1: {
								AsnConstructed checksumSequence = AsnSequence.fromTagged(tagged);
								replyKeyPack.asChecksum = new Checksum();
								Checksum checksum = replyKeyPack.asChecksum;
								Enumeration checksumElements = checksumSequence.elements();
								while (checksumElements.hasMoreElements()) {
									Enumeration fields = AsnSequence.from(checksumElements.nextElement()).elements();
									while (fields.hasMoreElements()) {
										AsnTagged field;
										switch ((field = AsnTaggedFactory.from(fields.nextElement())).tagNo) {
										case 0:
											checksum.type = AsnInteger.from(field).getValue().intValue();
											continue;
										case 1:
											checksum.value = ((AsnOctetString) AsnTaggedContent.unwrap(field)).octets;
											continue;
										default:
											continue;
										}
									}
								}
								System.out.println("==== ReplyKeyPack checksum = " + HexUtils.toHex(replyKeyPack.asChecksum.value));
								continue;
							}
							default:
								continue;
							}
						}
					} catch (Exception e) {
						System.out.println("==== replyKeyPackReceived() failed to decode replyKeyPack data...");
						// On a decode failure replyKeyReceived stays false, so a thread waiting on
						// replyKeyLock keeps waiting.
						return;
					}
					authSession.kerberos.replyKey = replyKeyPack.replyKey;
					authSession.kerberos.replyKeyChecksum = replyKeyPack.asChecksum;
					synchronized (authSession.kerberos.replyKeyLock) {
						authSession.kerberos.replyKeyReceived = true;
						authSession.kerberos.replyKeyLock.notifyAll();
					}
				}
				break;
			default:
				logger.severe("Unknown callback message sub-type \"" + subType + "\" received in smartcard channel");
				break;
			}
		}
	}

	@Override
	public final void sendMessage(byte[] authPack, byte subType) throws IOException {
		if (dataSender != null) {			
			// Two header bytes come before the payload: 1, then the subtype. For example, a
			// 100-byte AuthPack gives 102 bytes. Without a dataSender nothing is sent.
			int packLen = authPack == null ? 2 : authPack.length + 2;
			DataView output = new DataView(packLen);
	
			output.setByte(1);
			output.setByte(subType);
			if (authPack != null) {
				output.setBytes(authPack);
			}
			output.markEnd();
			dataSender.sendData(output);
		}
	}

	@Override
	public byte[] dataReceivedInDynamicChannelManager(byte[] data,
			RemoteGuardCallbackOperation cbOperation, EncryptionKey key, KeyUsage keyUsage, ChecksumType checksumType) throws ForwardDvcException {
		// null is returned when there is no session, no Kerberos context, or an unknown operation.
		if (authSession == null) {
			return null;
		}
		switch (cbOperation) {
		case RG_CB_OPT_VALID_ENCED_KEY:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.validateEncryptedKey(data);
			}
			break;
		case RG_CB_OPT_ENC_PAYLOAD:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.encryptPayload(data);
			}
			break;
		case RG_CB_OPT_DEC_PAYLOAD:
			if (authSession != null) {
				return authSession.decryptPayload(data);
			}
			break;
		case RG_CB_OPT_COMP_TGS_CHSUM:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.computeTgsChecksum(data, key, checksumType);
			}
			break;
		case RG_CB_OPT_ENC_DATA_WITH_KEY:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.encrypt(data, key, keyUsage);
			}
			break;
		case RG_CB_OPT_DEC_DATA_WITH_KEY:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.decrypt(data, key, keyUsage);
			}
			break;
		case RG_CB_OPT_ENC_DATA_WITH_SHARED_KEY:
			if (authSession != null && authSession.kerberos != null) {
				// The shared key is the session key from the encrypted part of the Kerberos
				// session.
				return authSession.kerberos.encrypt(data, authSession.kerberos.session.encPart.key, keyUsage);
			}
			break;
		case RG_CB_OPT_DEC_DATA_WITH_SHARED_KEY:
			if (authSession != null && authSession.kerberos != null) {
				return authSession.kerberos.decrypt(data, authSession.kerberos.session.encPart.key, keyUsage);
			}
			break;
		default:
			break;
		}
		return null;
	}
}
