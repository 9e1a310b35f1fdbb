/*
 * Connects a TCP socket to one of several gateway endpoints, can upgrade it to TLS, then runs
 * CredSSP network-level authentication over the TLS streams. It tries Kerberos first, with an
 * optional smart-card exchange with the client over a forwarded channel, and falls back to NTLM.
 * The inputStream and outputStream fields are rebuilt by startTlsHandshake on top of the TLS
 * socket, so calls must go connect, then startTlsHandshake, then authenticate. The channel and
 * handshake callbacks run on other threads and wake the authenticating thread through lock and
 * flag pairs. disconnect also sets those flags so that no waiter stays blocked.
 */
package com.privitra;

import com.privitra.auth.Identify;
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

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * The handshake callback feeds the wait in startTlsHandshake, and the forwarded-channel callback
 * feeds the smart-card waits in authenticate.
 */
public class SecureChannelClient implements DynamicChannelListener,
		ForwardDvcListener, HandshakeCompletedListener {

	/**
	 * Starts as the socket passed to connect, which may be null. After each failed connect attempt
	 * it is dropped and a fresh Socket is made. It is null again after disconnect.
	 */
	public Socket socket = null;
	/**
	 * These streams wrap the plain socket first and the TLS socket after the handshake. disconnect
	 * sets them to null, and sendView checks for that.
	 */
	private BufferedInputStream inputStream = null;
	private BufferedOutputStream outputStream = null;
	private boolean useRandomServer;
	private SSLSocket tlsSocket;
	/**
	 * Shared by all instances and made lazily by the first instance that asks for random gateway
	 * choice.
	 */
	private static Random random;
	/**
	 * If set before startTlsHandshake, only these suites are enabled. If the socket rejects them,
	 * the error is printed and the default suites stay in use.
	 */
	public String[] cipherSuites;
	private Object handshakeLock = new Object();
	/**
	 * Set under handshakeLock by handshakeCompleted and never cleared, so a second handshake on
	 * the same instance would not wait.
	 */
	private volatile boolean handshakeDone;

	/********** Kerberos authentication related fields **********/
	private Object kerberosLock = new Object();

	/**
	 * Paired with kerberosLock. It is set when the smart-card certificate reply arrives, or by
	 * disconnect.
	 */
	private volatile boolean certificatesReceived = false;

	/**
	 * True only while authenticate is in the smart-card waits, so disconnect knows it has to wake
	 * them.
	 */
	private volatile boolean waitingForCertificates = false;

	private Object authPackLock = new Object();

	/**
	 * Paired with authPackLock. It is set when the client sends the auth pack, or by disconnect.
	 */
	private volatile boolean authPackReceived = false;

	private static final Logger logger = Logger.getLogger(SecureChannelClient.class.getName());
	
	/**
	 * serverName is the host of the gateway actually reached. It is used for hostname verification
	 * and for Kerberos.
	 */
	private String serverName, targetName;
	private CredSspHandler credSspHandler;
	
	private DataSender dataSender;
	/**
	 * Optional. When set, getServerPublicKey passes the server certificate's details to it before
	 * reading the key.
	 */
	public Identify certIdentifier;
	
	public SecureChannelClient(boolean useRandomServer, DataSender dataSender, String targetName) {
		this.useRandomServer = useRandomServer;
		this.dataSender = dataSender;
		this.targetName = targetName;

		// The shared Random is only made when a random gateway choice is requested.
		if(useRandomServer && random == null){
			random = new Random();
		}
	}
	
	/**
	 * Makes at most servers.length connect attempts, picking gateways in order or at random, and
	 * returns the endpoint that connected. In random mode the same gateway can be picked again,
	 * but the number of attempts is still bounded by the length. servers must be non-empty,
	 * because with none the return reads servers[0] and throws.
	 */
	private GatewayEndpoint connectToServer( GatewayEndpoint[] servers, String localAddress) throws IOException {
		boolean last = false;
		int i = 0, len = servers.length, randomIndex;
		while (i < len) {
			// Marks the final attempt so that its IOException propagates instead of being
			// swallowed.
			if (i == len - 1) {
				last = true;
			}
			try {
				if(useRandomServer){
					//Try to connect to a random gateway
					randomIndex = random.nextInt(len);
				}else{
					randomIndex = i;
				}
				
				if(socket == null) {
					socket = new Socket();
				}

				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				socket.setSoLinger(true, 5);
				
				if(localAddress != null) {
					int portIndex = localAddress.indexOf(':');
					int port = 0;
					if(portIndex > 0) {
						port = Integer.parseInt(localAddress.substring(portIndex + 1));
						localAddress = localAddress.substring(0, portIndex);
					}
					
					try {
						if(logger.isLoggable(Level.FINE)) {
							logger.fine("Binding to local address:" + localAddress + " port:" + port);
						}
						socket.bind(new InetSocketAddress(localAddress, port));
					}catch(Throwable t) {
						logger.log(Level.SEVERE, "Failed to bind local address:" + localAddress + " port:" + port);
					}
				}
				
				if(logger.isLoggable(Level.FINE)) {
					logger.fine("Socket connect " + i + ", server:" + servers[randomIndex].host + " port:" + servers[randomIndex].port);
				}
				// The connect timeout is 300000 ms, which is five minutes.
				socket.connect(new InetSocketAddress(servers[randomIndex].host, servers[randomIndex].port), 300000);
				
				// A read timeout of zero makes later reads block without limit.
				socket.setSoTimeout(0);
				
				serverName = servers[randomIndex].host;
				// i is set to the connected index so that the return picks that endpoint even in
				// random mode.
				i = randomIndex;
				break;
			} catch (IOException e) {
				logger.info("Failed to connect to the target");
				if (last) {
					throw e;
				}
				// A failed connect closes the socket; the next gateway gets a new one
				socket = null;
			}

			i++;
		}
		return servers[i];
	}
	
	/**
	 * A non-null sock is reused for the first attempt. The streams are built only after a connect
	 * has succeeded.
	 */
	public final GatewayEndpoint connect( GatewayEndpoint[] servers, String localAddress, Socket sock ) throws IOException, AuthException, CryptoException {
		socket = sock;
		GatewayEndpoint endpoint = connectToServer(servers, localAddress);

		inputStream  = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());
		return endpoint;
	}

	/**
	 * Synchronized so that concurrent senders do not interleave frames. It does nothing once
	 * disconnected, and a view whose end is not positive is rejected.
	 */
	public final synchronized void sendView(DataView view) throws IOException {
		if(socket != null && outputStream != null) {
			if(view.getEnd() > 0) {
				view.sendFully(outputStream);
			} else {
				throw new IOException("No end position!");
			}
		}
	}
	
	/**
	 * Fills the view with exactly amount bytes, then marks its end amount bytes past the position
	 * read after the fill.
	 */
	public final void readView(DataView view, int amount) throws IOException {
		view.readFully(inputStream, amount);
		view.markEnd(view.getPosition() + amount);
	}

	public final void readBytes(byte[] buf) throws IOException {
		DataView.readFully(inputStream, buf, 0, buf.length);
	}
	
	public final int readByte() throws IOException {
		int result;
		if((result = inputStream.read()) < 0) {
			throw new EOFException();
		}
		return result;
	}

	/**
	 * When verifyHost is true, the platform default factory and its trust settings are used,
	 * otherwise SSLFactoryInstance.get(). The TLS socket is layered over the connected socket with
	 * autoClose set, so closing it also closes the underlying socket.
	 */
	public final void startTlsHandshake(boolean verifyHost) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		SSLSocketFactory factory = verifyHost ? 
				(SSLSocketFactory) SSLSocketFactory.getDefault() :
					SSLFactoryInstance.get();
			
		tlsSocket = (SSLSocket) factory.createSocket(
			socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);

		// Cipher suites must be set before startHandshake to take effect.
		if(cipherSuites != null) {
			try {
				tlsSocket.setEnabledCipherSuites(cipherSuites);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		tlsSocket.addHandshakeCompletedListener(this);
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("TLS handshake, server:" + tlsSocket.getInetAddress().toString() + "CipherSuites: " + Arrays.toString(tlsSocket.getEnabledCipherSuites()));
		}
		// The completion listener may fire on another thread, so the flag it sets is awaited
		// below.
		tlsSocket.startHandshake();
		
		// Wait until the handshake listener reports completion
		while (!handshakeDone) {
			// Each wait lasts at most 7 seconds before the flag is checked again. Interrupts are
			// ignored, so only handshakeCompleted, or disconnect through it, ends the loop.
			synchronized (handshakeLock) {
				try {
					handshakeLock.wait(7000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("TLS handshake finished, server:" + tlsSocket.getInetAddress().toString() + " cipher suite:" 
					+ tlsSocket.getSession().getCipherSuite() + " protocol: " + tlsSocket.getSession().getProtocol());
		}
		
		// Verify the Tls socket against to its hostname and certificate
		if (verifyHost) {
			// The first peer certificate is the server's own certificate, and its names are
			// checked against serverName. The verifier throws an SSLException on a mismatch, which
			// ends this method before the streams are switched.
			X509Certificate serverCert = (X509Certificate) tlsSocket.getSession().getPeerCertificates()[0];
			
			DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();                     
			verifier.verify(serverName, serverCert);
		}

		// From here on, every read and write goes through TLS.
		inputStream  = new BufferedInputStream(tlsSocket.getInputStream());
		outputStream = new BufferedOutputStream(tlsSocket.getOutputStream());
	}
	
	/**
	 * Returns at once when already disconnected, so calling it twice is harmless.
	 */
	public final void disconnect() {
		if(socket == null) {
			return;
		}

		/********** Wake up the authentication thread before the socket is shut down **********/
		if(waitingForCertificates) {
			synchronized (kerberosLock) {
				certificatesReceived = true;
				kerberosLock.notifyAll();
			}
			synchronized (authPackLock) {
				authPackReceived = true;
				authPackLock.notifyAll();
			}
		}

		try {
			if(tlsSocket == null){
				socket.shutdownInput();
				socket.shutdownOutput();
			}else{
				// Releases any thread still looping in startTlsHandshake.
				if (!handshakeDone) {// Release any thread still waiting for the handshake
					handshakeCompleted(null);
				}
				tlsSocket.shutdownInput();
				tlsSocket.shutdownOutput();
			}

			if(inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if(outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			
		} catch (Throwable t) {
		}finally{
			try {
				socket.close();
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
			
			socket = null;
			tlsSocket = null;
			inputStream = null;
			outputStream = null;
		}
	}

	/**
	 * Uses Kerberos when a realm or a KDC map is given. A Kerberos success returns, while any
	 * Kerberos exception is logged and falls through to NTLM. Errors on the NTLM path, including
	 * AuthException, are rethrown as AuthFailedException carrying the realm and user name.
	 */
	public final void authenticate(String kdcRealm, String domain, HashMap<String, List<InetSocketAddress>> domainKdcs, String userName,
			String password, String hostName, boolean useSmartCard, boolean remoteGuard, boolean useTicketCache) throws IOException, AuthException, AuthFailedException {
		// Needs the TLS session from startTlsHandshake, because the key is taken from the peer
		// certificate.
		byte[] serverPublicKey = getServerPublicKey();

		TsRequestWriter requestWriter = new TsRequestWriter(outputStream);
		TsRequestReader responseReader = new TsRequestReader(inputStream);

		credSspHandler = new CredSspHandler(this);

		if((kdcRealm != null && kdcRealm.length() > 0) || (domainKdcs != null && !domainKdcs.isEmpty())) {
			try {
				logger.log(Level.INFO, "Start Kerberos authentication...");
				credSspHandler.initKerberos(kdcRealm, domain, domainKdcs, userName, password, this.serverName, useSmartCard, remoteGuard, useTicketCache);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "Failed to initialize Kerberos authentication: ", e1);
			}

			// Smart-card exchange: send type 1 to request certificates, then wait up to five
			// minutes for the type 2 reply. Next, send the built auth pack as type 3 and wait up
			// to three minutes for the type 4 reply.
			if(useSmartCard) {
				try {
					logger.log(Level.INFO, "Requesting smart card certificates from client...");
					sendTypedData(null, (byte) 0x1);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Kerberos auth failed", e);
				}

				waitingForCertificates = true;
				// Up to 5 minutes, and none without a dataSender to ask the client
				long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
				// With no dataSender nothing is sent to the client, so the loop is skipped. The
				// deadline is checked again after every wakeup.
				while(!certificatesReceived && dataSender != null && System.currentTimeMillis() < deadline) {
					synchronized (kerberosLock) {
						try {
							if(logger.isLoggable(Level.FINE)) {
								logger.fine("Kerberos authentication thread is now waiting for certificates for 7 minutes...");
							}

							kerberosLock.wait(5 * 60 * 1000);
						} catch (InterruptedException ignored) {
						}
					}
				}

				if(logger.isLoggable(Level.FINE)) {
					logger.fine("==== Kerberos authentication thread is now resumed ...");
				}

				try {
					logger.log(Level.INFO, "Building Kerberos authPack...");
					byte[] authPkg = credSspHandler.buildAuthPack();

					if(logger.isLoggable(Level.FINE)) {
						logger.fine("AuthPack built as: " + Arrays.toString(authPkg));
					}
					sendTypedData(authPkg, (byte) 0x3);
					
				} catch (Exception e1) {
					logger.log(Level.SEVERE, "Kerberos auth failed", e1);
				}

				deadline = System.currentTimeMillis() + 3 * 60 * 1000;
				// Waits in 30-second slices until the auth pack arrives or three minutes pass.
				while(!authPackReceived && dataSender != null && System.currentTimeMillis() < deadline) {
					synchronized (authPackLock) {
						try {
							if(logger.isLoggable(Level.FINE)) {
								logger.fine("Kerberos authentication thread is now waiting for AuthPack for 3 minutes ...");
							}
							authPackLock.wait(30 * 1000);
						} catch (InterruptedException ignored) {
						}
					}
				}

				// Cleared so that a later disconnect no longer touches the smart-card locks.
				waitingForCertificates = false;
			}
			
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Kerberos authentication thread is now resumed ...");
			}

			try {
				credSspHandler.authenticateKerberos(kdcRealm, domain, domainKdcs, userName, password, serverPublicKey, 
						requestWriter, responseReader, hostName, this.serverName, useSmartCard, remoteGuard, this.targetName, useTicketCache);
				return;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Kerberos auth failed", e);
			}
		}
		
		try {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Start NTLM authentication...");
			}
			credSspHandler.ntlmContext = new NtlmContext(domain, userName, password, hostName);

			// Send the NTLM negotiate message
			TsRequest negotiateRequest = new TsRequest();
			// The client always announces version 6. The negotiated version below decides how the
			// public key is proved.
			negotiateRequest.version = 6;
			negotiateRequest.negoTokens = new NegoData(new byte[1][]);
			byte[] negotiateMessage = NtlmContext.createNegotiateMessage();
			negotiateRequest.negoTokens.tokens[0] = negotiateMessage;
			negotiateRequest.authInfo = null;
			negotiateRequest.pubKeyAuth = null;
			negotiateRequest.write(requestWriter);
			requestWriter.out.flush();
			CredSspHandler.logger.fine("writeNtlmNegociate");

			// Read the NTLM challenge
			credSspHandler.serverRequest = new TsRequest();
			credSspHandler.serverRequest.read(responseReader);
			CredSspHandler.logger.fine("readNtlmChallenge, versoin:" + credSspHandler.serverRequest.version);
			// Keeps the higher of the two versions. Version 5 and above use the nonce-and-hash
			// proof, and lower versions use the raw key.
			if(credSspHandler.serverRequest.version > credSspHandler.version) {
				credSspHandler.version = credSspHandler.serverRequest.version;
			}

			// The NTLM challenge must arrive as exactly one token.
			if(credSspHandler.serverRequest.negoTokens.tokens.length != 1) {
				throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: "
						+ credSspHandler.serverRequest.negoTokens.tokens.length);
			}

			// Send the NTLM authenticate message along with the protected server public key
			TsRequest authenticateRequest = new TsRequest();
			authenticateRequest.version = 6;
			authenticateRequest.negoTokens = new NegoData(new byte[1][]);
			authenticateRequest.negoTokens.tokens[0] = credSspHandler.ntlmContext.createAuthenticateMessage(
					credSspHandler.serverRequest.negoTokens.tokens[0], negotiateMessage);
			authenticateRequest.authInfo = null;
			// Below version 5, pubKeyAuth is the 16-byte signature followed by the sealed public
			// key. For example, a 270-byte key gives 286 bytes.
			if(credSspHandler.version < 5) {
				authenticateRequest.pubKeyAuth = new byte[serverPublicKey.length + 16];
				credSspHandler.ntlmContext.seal(serverPublicKey, authenticateRequest.pubKeyAuth, serverPublicKey.length);
				System.arraycopy(credSspHandler.ntlmContext.sign(serverPublicKey, serverPublicKey.length), 0,
						authenticateRequest.pubKeyAuth, 0, 16);
			} else {
				// From version 5, a random 32-byte nonce is hashed with the client-to-server magic
				// and the key. The 32-byte SHA-256 result is sealed into a 48-byte field, with the
				// signature first.
				SecureRandom secureRandom = new SecureRandom();
				byte[] nonce = new byte[32];
				secureRandom.nextBytes(nonce);
				authenticateRequest.clientNonce = nonce;
				credSspHandler.digest = MessageDigest.getInstance("SHA-256");
				credSspHandler.digest.update(CredSspHandler.CLIENT_SERVER_HASH_MAGIC);
				credSspHandler.digest.update(nonce);
				credSspHandler.digest.update(serverPublicKey);
				byte[] clientServerHash = credSspHandler.digest.digest();
				// The digest is reset so that it can be reused for the server's hash check below.
				credSspHandler.digest.reset();
				int hashLength = clientServerHash.length;
				authenticateRequest.pubKeyAuth = new byte[hashLength + 16];
				credSspHandler.ntlmContext.seal(clientServerHash, authenticateRequest.pubKeyAuth, hashLength);
				System.arraycopy(credSspHandler.ntlmContext.sign(clientServerHash, hashLength), 0,
						authenticateRequest.pubKeyAuth, 0, 16);
			}
			authenticateRequest.write(requestWriter);
			requestWriter.out.flush();
			// Stays null below version 5, where it is not used.
			byte[] clientNonce = authenticateRequest.clientNonce;
			CredSspHandler.logger.fine("writeAuthenticatoin");

			// Read the server's answer to the public key check
			TsRequest authResponse = new TsRequest();
			try {
				authResponse.read(responseReader);
				// A positive error code, or a failed read, becomes an AuthException. The read
				// failure is reported as wrong credentials.
				if(authResponse.errorCode > 0) {
					CredSspHandler.logger.severe("PublicKeyRequest, error code: " + authResponse.errorCode);
					throw new AuthException("CredSSP auth error:" + authResponse.errorCode);
				}
			} catch (IOException ioe) {
				CredSspHandler.logger.log(Level.SEVERE, "AuthResp, error: " + authResponse.errorCode, ioe);
				throw new AuthException(ioe.getMessage() + "\r\nWrong credentials for NLA");
			}

			if(authResponse.pubKeyAuth == null) {
				throw new RuntimeException("PubKeyAuth expected in TsRequest. error:" + authResponse.errorCode);
			}

			byte[] pubKeyAuth = authResponse.pubKeyAuth;
			// Decrypts the bytes after the 16-byte signature in place, then checks the signature
			// over the decrypted data.
			credSspHandler.ntlmContext.serverCipher.processBytes(pubKeyAuth, 16, pubKeyAuth.length - 16, pubKeyAuth, 16);
			credSspHandler.ntlmContext.checkSignature(pubKeyAuth, pubKeyAuth.length - 16, pubKeyAuth);
			byte[] serverKey = new byte[pubKeyAuth.length - 16];
			System.arraycopy(pubKeyAuth, 16, serverKey, 0, serverKey.length);
			if(credSspHandler.version < 5) {
				// The server returns the public key with its first byte incremented
				serverKey[0]--;
				if(!Arrays.equals(serverPublicKey, serverKey)) {
					throw new AuthException("Invalid public key from the server");
				}
			} else {
				// From version 5, the server must return SHA-256 of the server-to-client magic,
				// the same nonce and the key.
				credSspHandler.digest.update(CredSspHandler.SERVER_CLIENT_HASH_MAGIC);
				credSspHandler.digest.update(clientNonce);
				credSspHandler.digest.update(serverPublicKey);
				if(!Arrays.equals(credSspHandler.digest.digest(), serverKey)) {
					throw new AuthException("Invalid SeverClientHash, probaby man in the middle attack.");
				}
			}

			// Send the protected credentials
			byte[] credentials = new TsCredentials(domain, userName, password).encode();
			TsRequest credentialsRequest = new TsRequest();
			credentialsRequest.version = 6;
			credentialsRequest.authInfo = new byte[credentials.length + 16];
			credSspHandler.ntlmContext.seal(credentials, credentialsRequest.authInfo, credentials.length);
			System.arraycopy(credSspHandler.ntlmContext.sign(credentials, credentials.length), 0,
					credentialsRequest.authInfo, 0, 16);
			credentialsRequest.write(requestWriter);
			requestWriter.out.flush();
			CredSspHandler.logger.fine("NTLM auth finished");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "NTLM Auth", e);
			AuthFailedException ex = new AuthFailedException(e);
			// The realm comes from the Kerberos session if one exists, otherwise from the NTLM
			// domain. An empty user name falls back to domain.
			String realm = null;
			if(credSspHandler.kerberosSession != null) {
				realm = credSspHandler.kerberosSession.realm.toString();
			} else if (credSspHandler.ntlmContext != null) {
				realm = credSspHandler.ntlmContext.domain;
			}
			
			ex.realm = realm;
			if(credSspHandler.ntlmContext != null) {
				ex.userName = credSspHandler.ntlmContext.userName;
				ex.credential = credSspHandler.ntlmContext.credential;
			} else {
				ex.userName = ex.credential = null;
			}
			if(ex.userName == null || ex.userName.length() == 0) {
				ex.userName = domain;
			}
			throw ex;
		}
	}

	/**
	 * Reads the server's first peer certificate, optionally hands its common name, issuer,
	 * validity dates and SHA-1 thumbprint to certIdentifier, then parses the encoded key with
	 * PublicKeyExtractor.
	 */
	private byte[] getServerPublicKey() throws IOException, AuthException {
		X509Certificate serverCert = (X509Certificate) tlsSocket.getSession().getPeerCertificates()[0];

		/** Verify certificate **/
		if(certIdentifier != null){
			try {
				certIdentifier.identify(getCn(serverCert), getIssuer(serverCert), serverCert.getNotBefore(), serverCert.getNotAfter(), 
						getThumbprint(serverCert), "SHA-1");
			} catch (InvalidNameException e) {
				// An unparsable subject name fails the authentication.
				throw new AuthException(e);
			} 
		}
		
		byte publicKey[] = serverCert.getPublicKey().getEncoded();

		PublicKeyExtractor extractor = new PublicKeyExtractor();
		extractor.read(new TsRequestReader(publicKey));

		return extractor.publicKey;
	}
	
	/** Extracting subject common name **/
	private String getCn(X509Certificate cert) throws InvalidNameException{
		// Keeps the first CN met in the order LdapName returns its RDNs. It returns null when
		// there is none.
		LdapName ldapDN = new LdapName(cert.getSubjectX500Principal().getName());
		 
		String commonName = null;
		for (Rdn rdn: ldapDN.getRdns()) {
			if("CN".equalsIgnoreCase(rdn.getType())){
				commonName = rdn.getValue().toString();
				break;
			}
		}
		
		return commonName;
	}
	private String getIssuer(X509Certificate cert){
		return cert.getIssuerX500Principal().getName();
	}
	
	/** Extracting thumbprint of a certificate**/
	private byte[] getThumbprint(X509Certificate cert){
		MessageDigest sha1;
		byte[] thumbprint = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(cert.getEncoded());
			thumbprint = sha1.digest();
		} catch (Exception e) {
			logger.log(Level.WARNING, "VerifyCert", e);
		} 
		
		return thumbprint;
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		synchronized (handshakeLock) {
			handshakeDone = true;
			handshakeLock.notifyAll();
		}
	}

	@Override
	public void dataReceivedInForwardDVC(DataView dataView) throws CallbackException {
		if(credSspHandler != null) {
			int type = dataView.getByte();
			switch (type) {
			case 0x2:
				if(credSspHandler != null) {
					int length;
					String certificate = null;
					// The type 2 body is two length-prefixed ASCII strings, the certificate and
					// then the UPN. A length of zero leaves the value null.
					if(( length = readLength(dataView)) > 0) {
						certificate = dataView.getAscllString(length);
					}
					
					String upn = null;
					if(( length = readLength(dataView)) > 0) {
						upn = dataView.getAscllString(length);
					}
					
					if(credSspHandler.kerberosSession != null) {
						KerberosSession session = credSspHandler.kerberosSession;
						if(session.useSmartCard) {
							// The value is a UPN of the form user@realm
							if(upn == null || !upn.contains("@")) {
								throw new CallbackException("Failed to parse received UPN: ".concat(String.valueOf(upn)));
							}
							String[] upnParts = upn.split("@");
							session.userName = upnParts[0];
							session.realm = new KerberosRealm(upnParts[1]);
							session.principalName = session.createPrincipalName(upn);
						}
					}
					
					if(credSspHandler.kerberosSession != null && credSspHandler.kerberosSession.useSmartCard) {
						credSspHandler.kerberosSession.smartCardCertificate = certificate;
					}
				}
				
				/********** The smart card certificate info is acquired, resume authentication thread **********/
				synchronized (kerberosLock) {
					certificatesReceived = true;
					kerberosLock.notifyAll();
				}
				break;
				
			case 0x4: // Auth pack data from client
				if(credSspHandler != null) {
					// The type 4 body is one length-prefixed byte block, which is stored as the
					// session's auth pack.
					byte[] data = dataView.getBytes(readLength(dataView));
					
					if(credSspHandler.kerberosSession != null) {
						credSspHandler.kerberosSession.authPack = data;
					}
				}
				
				// The authentication thread is now suspended and is waiting for auth pack data to be sent, resume authentication thread
				synchronized (authPackLock) {
					authPackReceived = true;
					authPackLock.notifyAll();
				}
				break;
				
			case 0x6:
				if( credSspHandler.kerberosSession != null) {
					AsnConstructed seq = null;
					
					KerberosSession session = credSspHandler.kerberosSession;
					ReplyKeyPack replyKeyPack = new ReplyKeyPack();
					try{
						// Parses the remaining bytes as an ASN.1 sequence. Tag 0 holds the key,
						// and tag 1 holds the checksum with a type field 0 and a value field 1.
						// Other tags are skipped.
						Enumeration<?> e = ((AsnParser) AsnParser.parse(dataView.getAvailableBytes())).elements();
						
						while(e.hasMoreElements()){
							AsnTag tag = AsnTagReader.read(e.nextElement());
	
							switch (tag.tagNo) {
							case 0://Key
								seq = AsnParser.getInstance(tag);
								replyKeyPack.key = new EncryptionKey();
								replyKeyPack.key.decode(seq);
								System.out.println("==== ReplyKeyPack Key type = " + replyKeyPack.key.keyType);
								System.out.println("==== ReplyKeyPack Key len = " + replyKeyPack.key.keyValue.length);
								break;
								
							case 1://Checksum	
								seq = AsnParser.getInstance(tag);
								replyKeyPack.checksum = new ChecksumInfo();
								ChecksumInfo checksum = replyKeyPack.checksum;
	
								Enumeration<?> items = seq.elements();
								while(items.hasMoreElements()){
									Enumeration<?> fields = AsnParser.getInstance(items.nextElement()).elements();
									while(fields.hasMoreElements()){
										AsnTag fieldTag = AsnTagReader.read(fields.nextElement());
										switch (fieldTag.tagNo) {
										case 0://Checksum type
											checksum.type = AsnIntegerDecoder.getInstance(fieldTag).getValue().intValue();
											break;
											
										case 1://Checksum value
											checksum.value = ((AsnOctetString)AsnOctetDecoder.getInstance(fieldTag)).octets;
											break;
											
										default:
											break;
										}
									}
								}
								System.out.println("==== ReplyKeyPack checksum = " + HexUtil.toHex(replyKeyPack.checksum.value));
								break;
	
							default:
								break;
							}
						}
					}catch (Exception e) {
						System.out.println("==== replyKeyPackReceived() failed to decode replyKeyPack data...");
						// On a decode error it returns without setting replyKeyReceived.
						return;
					}
					
					session.replyKey = replyKeyPack.key;
					synchronized (session.replyKeyLock) {
						session.replyKeyReceived = true;
						session.replyKeyLock.notifyAll();
					}
				}
				break;
				
			default:
				// Unknown subtypes are logged and dropped.
				logger.severe("Unknown callback message sub-type \"" + type + "\" received in smartcard channel");
				return;
			}
		}
	}
	
	/**
	 * Reads a 32-bit little-endian length and rejects it if it is negative or larger than the
	 * bytes left. For example, with end 20 and position 10, a length of 12 is rejected.
	 */
	private static int readLength(DataView view) throws CallbackException {
		long length = view.getLittleEndian32();
		if (length < 0 || length > view.getEnd() - view.getPosition()) {
			throw new CallbackException("Invalid data length: " + length);
		}
		return (int) length;
	}

	/**
	 * Send data along with a specified type back to the peer.
	 * 
	 * @param data
	 * @param type
	 * @throws IOException 
	 */
	@Override
	public final void sendTypedData( byte[] data, byte type) throws IOException {
		if(dataSender != null){
			int length = data == null ? 2 : data.length + 2;
			DataView dataView = new DataView(length);
			dataView.setByte((byte) 0x1);
			dataView.setByte(type);
			if(data != null){
				dataView.setBytes(data);
			}
			dataView.markEnd();

			dataSender.sendData(dataView);
		}
	}

	@Override
	public byte[] dataReceivedInDynamicChannelManager(byte[] data , CallbackOption option, EncryptionKey encryptionKey, EncryptionParams encryptionParams, ChecksumType checksumType) throws CallbackException {
		if(credSspHandler != null) {
			switch (option) {
			case RG_CB_OPT_ENC_PAYLOAD:
				if( credSspHandler.kerberosSession != null) {
					return credSspHandler.kerberosSession.encryptPayload( data);
				}
				break;

			case RG_CB_OPT_DEC_PAYLOAD:
				return credSspHandler.decryptPayload( data);

			case RG_CB_OPT_VALID_ENCED_KEY:
				if( credSspHandler.kerberosSession != null) {
					return credSspHandler.kerberosSession.validateEncryptedKey(data);
				}
				break;
				
			case RG_CB_OPT_ENC_DATA_WITH_SHARED_KEY:
				if( credSspHandler.kerberosSession != null) {
					KerberosSession session = credSspHandler.kerberosSession;
					return session.encrypt( data, session.sharedSession.encPart.key, encryptionParams);
				}
				break;

			case RG_CB_OPT_DEC_DATA_WITH_SHARED_KEY:
				if( credSspHandler.kerberosSession != null) {
					KerberosSession session = credSspHandler.kerberosSession;
					return session.decrypt( data, session.sharedSession.encPart.key, encryptionParams);
				}
				break;
				
			case RG_CB_OPT_COMP_TGS_CHSUM:
				if( credSspHandler.kerberosSession != null) {
					return credSspHandler.kerberosSession.computeChecksum( data, encryptionKey, checksumType);
				}
				break;
				
			case RG_CB_OPT_ENC_DATA_WITH_KEY:
				if( credSspHandler.kerberosSession != null) {
					return credSspHandler.kerberosSession.encrypt( data, encryptionKey, encryptionParams);
				}
				break;

			case RG_CB_OPT_DEC_DATA_WITH_KEY:
				if( credSspHandler.kerberosSession != null) {
					return credSspHandler.kerberosSession.decrypt( data, encryptionKey, encryptionParams);
				}
				break;

			default:
				break;
			}
		}
		return null;
	}
}
