package com.privitra;

import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.Variable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Base Socket Listener
 */
public abstract class SocketListener implements Runnable {
  public static final Logger logger = Logger.getLogger(SocketListener.class.getName());

  @SuppressWarnings("FieldCanBeLocal")
  ServerSocket serverSocket;

  /**
   * Volatile so that a stop() call from another thread ends the accept loop.
   */
  private volatile boolean running;

  private int port;

  private String bindAddr;

  private int backlog = 100;

  private String[] sslProtocols;

  private boolean needClientAuth;

  private String[] cipherSuites;

  public boolean isSSL;
  private String keyStore;
  private String keyStorePassword;
  private String trustStore;
  private String trustStorePassword;

  public boolean dnsLookup;

  public ProtocolListener listener;

  public SocketListener(int port) {
    this.port = port;
  }

  public void setKeyStore(String keyStore, String keyStorePassword) {
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
  }

  public void setTrustStore(String trustStore, String trustStorePassword) {
    this.trustStore = trustStore;
    this.trustStorePassword = trustStorePassword;
  }

  public void setSSL(boolean ssl) {
    isSSL = ssl;
  }

  public void setBacklog(int backlog) {
    this.backlog = backlog;
  }

  public void setSSLProtocols(String[] sslProtocols) {
    this.sslProtocols = sslProtocols;
  }

  /**
   * @param needClientAuth if needClientAuth is true then the server will require client
   *     authentication in addition to authentication (default false).
   */
  public void setNeedClientAuth(boolean needClientAuth) {
    this.needClientAuth = needClientAuth;
  }

  /**
   * @param cipherSuites set enabled CipherSuites, cipher is String
   */
  public void setEnabledCipherSuites(String[] cipherSuites) {
    this.cipherSuites = cipherSuites;
  }

  /**
   * @param dnsLookup dns lookup or not
   */
  public void setDNSLookup(boolean dnsLookup) {
    this.dnsLookup = dnsLookup;
  }

  public void bind(String bindAddr) {
    this.bindAddr = bindAddr;
  }

  private String getStartPage(int port) {
    String address = bindAddr == null ? Variable.HOST_NAME : bindAddr;
    String url = isSSL ? "https://" + address : "http://" + address;

    if ((isSSL && port == 443) || (!isSSL && port == 80)) {
      return url;
    }

    return url + ":" + port;
  }

  public String getHostName() {
    return Variable.HOST_NAME;
  }

  public String getHostAddress() {
    return bindAddr == null ? Variable.HOST_ADDRESS : bindAddr;
  }

  private final ServerSocket createServerSocket(int port) throws IOException {
    // These are JVM-wide system properties, so they affect every default SSL factory in the
    // process. The trust store is set even when SSL is off.
    if (trustStore != null && trustStorePassword != null) {
      System.setProperty("javax.net.ssl.trustStore", trustStore);
      System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
      logger.info("Set trustStore: " + trustStore);
    }

    if (isSSL && keyStore != null && keyStorePassword != null) {
      System.setProperty("javax.net.ssl.keyStore", keyStore);
      System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
      logger.info("Set keyStore: " + keyStore);
    }

    // The key store and trust store properties are honoured only if they are set before the
    // default SSL context is first created in this JVM.
    ServerSocketFactory factory =
        isSSL ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();

    // If the address cannot be resolved, the error is logged and null is kept, which binds to all
    // local addresses.
    InetAddress bindAddress = null;
    try {
      if (this.bindAddr != null) {
        bindAddress = InetAddress.getByName(this.bindAddr);
      }
    } catch (UnknownHostException ex) {
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    }

    ServerSocket serverSocket = factory.createServerSocket(port, backlog, bindAddress);
    // Keep the receive buffer at least 64 KB
    if (serverSocket.getReceiveBufferSize() < 64 * 1024) {
      // Sockets accepted from this server socket inherit its receive buffer size.
      serverSocket.setReceiveBufferSize(64 * 1024);
    }

    if (isSSL) {
      logger.info(
          "SSL Protocols you can use: "
              + Arrays.toString(((SSLServerSocket) serverSocket).getSupportedProtocols()));
      logger.info(
          "Cipher suites you can use: "
              + Arrays.toString(((SSLServerSocket) serverSocket).getSupportedCipherSuites()));
      // A null or empty array leaves the provider's default protocols enabled. Cipher suites below
      // follow the same rule.
      if (sslProtocols != null && sslProtocols.length > 0) {
        logger.info("Set SSL protocols: " + Arrays.toString(sslProtocols));
        ((SSLServerSocket) serverSocket).setEnabledProtocols(sslProtocols);
      }

      ((SSLServerSocket) serverSocket).setNeedClientAuth(needClientAuth);

      if (cipherSuites != null && cipherSuites.length > 0) {
        ((SSLServerSocket) serverSocket).setEnabledCipherSuites(cipherSuites);
      }
    }
    return serverSocket;
  }

  @Override
  public void run() {
    running = true;
    String line = System.getProperty("line.separator");

    try {
      serverSocket = createServerSocket(port);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, e.getMessage(), e);
      logger.severe("Port was used by others, applicaton existed");
      throw new RuntimeException("Failed to listen on port " + port, e);
    }
    String startPage = getStartPage(port);
    // This prints the configured address string, not the resolved InetAddress.
    logger.info(
        line
            + line
            + "Listening on "
            + (bindAddr == null ? "" : bindAddr.toString())
            + " port: "
            + port
            + " Start page: "
            + startPage
            + line);

    while (running) {
      Socket socket = null;
      try {
        // Accept errors are logged and the loop retries. After stop() closes the socket, accept
        // fails and running is false, so the loop exits.
        socket = serverSocket.accept();
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
        continue;
      }

      // onNewClient runs on this listening thread, so no other client is accepted until it
      // returns. Its exceptions are logged so the loop keeps going.
      try {
        onNewClient(socket);
      } catch (Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    logger.info("Listening thread stopped");
  }

  public abstract void onNewClient(Socket socket) throws Exception;

  public void stop() {
    // Clearing running first, then closing the socket, unblocks accept() so run() can see the
    // flag.
    running = false;
    if (serverSocket != null && !serverSocket.isClosed()) {
      try {
        serverSocket.close();
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }

  public int getPort() {
    return port;
  }

  public boolean isSSL() {
    return isSSL;
  }

  public void setListener(ProtocolListener l) {
    this.listener = l;
  }
}
