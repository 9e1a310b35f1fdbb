/*
 * Serves one accepted client socket on its own thread. run applies the listener's TCP and HTTP
 * deny checks and reads the request header under the soTimeout read timeout. It then redirects
 * plain HTTP to HTTPS, passes the request to the global proxy handler, or builds a WebSocket,
 * generic upgrade or static-file Protocol and runs it on this thread. The public settings are read
 * only in run, so they take effect only when set before the thread starts. exit lets another
 * thread stop the running protocol and close the socket.
 */
package com.privitra;

import com.privitra.gateway.Existable;
import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpResponse;
import com.privitra.http.handler.Proxyable;
import com.privitra.protocol.Protocol;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

/**
 * 客户端处理线程 处理HTTP请求，然后关闭客户端
 * 
 * 如果是WebSocket请求，交给WebSocket协议处理
 * 
 * 如果是UPGRADE请求，交给UpgradeProtocol协议处理
 * 
 * 目前支持的协议包括：WebSocket,Upgrade，静态文件访问，POST请求
 *  
 * @see Protocol
 */
public class ConnectionThread extends Thread implements Existable, SocketSource {

    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    private boolean secure; // 是不是安全连接
    private Socket socket;
    /**
     * Stays null for redirects, proxied requests and rejected clients; run and exit treat null as
     * no protocol holding the connection.
     */
    private Protocol protocol; // 协议处理器

    private final static Logger logger = Logger.getLogger(ConnectionThread.class.getName());

    /**
     * When true, logs and the protocol's client IP use the reverse-resolved host name instead of
     * the numeric address, which can cost a DNS lookup per connection.
     */
    private boolean resolveHostName;
    
    public boolean redirectToHttps; // 是否要把http重定向到https

    private Path rootPath;         // 发布文件的根目录

    private Path     workDir;            // 工作目录

    private ProtocolListener listener;

    private boolean cacheEnabled;
    
    public boolean basicAuth;
    /**
     * Port placed in the redirect URL; the default 443 is left out of the URL entirely.
     */
    public int redirectPort = 443;
    
    /**
     * Applies only while the request header is read; run resets the timeout to 0 once the header
     * has passed all checks.
     */
    public int soTimeout; //0:No Timeout
    
    public boolean proxyEnabled;

    /**
     * Constructor: Create connection. secure: Is an secure connection or not
     */
    public ConnectionThread(Socket socket, boolean secure, boolean resolveHostName, Path rootPath, Path workDir, boolean cacheEnabled, ProtocolListener listener) {
        this.socket = socket;
        this.secure = secure; // SSL secured TCP connection socket
        this.resolveHostName = resolveHostName;
        this.rootPath = rootPath; // Root directory shared.
        this.workDir = workDir;
        this.listener = listener;
        this.cacheEnabled = cacheEnabled;

    }

    /**
     * Set socket timeout
     */
    private final void setSocketTimeout(int timeout) {
        // Set read timeout for socket
        try {
            // A failure is only logged, so the connection continues with whatever timeout the
            // socket already had.
            socket.setSoTimeout(timeout);
        }
        catch (SocketException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * 处理客户端请求，包括SSL/TLS
     */
    @Override
    public void run() {
        
    	if (logger.isLoggable(Level.FINE)) {
    		logger.fine("Start ProtocolManager, id:" + this.getId());
    	}
    	
        // The raw peer IP is kept for the TCP deny check, log messages and attack reports even if
        // clientInfo is later replaced by a host name or a forwarded IP.
        String	clientIP = socket.getInetAddress().getHostAddress().trim();
        int clientPort = socket.getPort();
        String clientInfo = resolveHostName ? socket.getInetAddress().getHostName() : clientIP;
        
        // A TCP-level denial closes the connection before any byte is read.
        if (listener != null && listener.denyTCP(clientIP, clientPort)) {
        	logger.severe("TCP connection from " + clientIP + ":" + clientPort + " was denied");
        	closeConnection();
            return;
        }

        RequestHeader requestHeader;
        
        // With soTimeout 0 a client that sends nothing holds this thread until it sends data or
        // disconnects.
        setSocketTimeout(soTimeout);
        
        try {
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 5); // wait 5 seconds for socket closing
            socket.setKeepAlive(true);
        } catch (SocketException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        // Prepare to receive header from client end and send replies
        try {
            // Stream creation failures are only logged and leave the field null.
            inputStream = new BufferedInputStream(socket.getInputStream(), 1024);
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        
        try {
            outputStream = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        //
        // Get header from http client.
        //        

        try {
            requestHeader = new RequestHeader(inputStream, true);
            requestHeader.setSourceIp(clientIP);
            requestHeader.setSourcePort(clientPort);
            
            // A real IP carried in the header replaces clientInfo for logs and for the protocol's
            // client IP; the deny checks and attack reports keep using the socket address.
            final String realIP = requestHeader.getRealIP();
            if (realIP != null) {
                clientInfo = realIP;
            }
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(AbstractHandler.maskURLPwd(requestHeader.toString()));
            }
        }
        // 禁止IP攻击
        catch (SSLHandshakeException e) {
            closeConnection();
            return;
        }
        catch (AttackException e) {
        	// Header parsing flagged an attack: the listener is told with the socket IP, then the
        	// socket is closed without a response.
        	if (listener != null) {
        		listener.onAttack(e, clientIP);
        	}
            rejectClient(null, clientInfo);
            return;
        } 
        catch (Throwable e) {
            // Any other parse failure is logged and the socket is closed without an HTTP response.
            logger.log(Level.INFO, e.getMessage(), e);
            rejectClient(null, clientInfo);
            return;
        }

        // A header without a method or a path is rejected before anything is written back.
        if (requestHeader.getMethod() == null) {
            rejectClient("No header", clientInfo);
            return;
        }

        if (requestHeader.getPath() == null) {
            rejectClient("No path", clientInfo);
            return;
        }

        // An HTTP-level denial closes only the socket, skipping closeConnection's stream shutdown.
        if (listener != null && listener.denyHTTP(requestHeader)) {
            logger.severe("HTTP connection from " + clientIP + ":" + clientPort + " was denied");
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            return;
        }
        
        // From here on reads block without limit, so long-lived protocols such as WebSocket are
        // not cut off by the header timeout.
        setSocketTimeout(0);
        
        // Only plain connections are redirected; secure ones fall through to normal handling even
        // when redirectToHttps is set.
        if (!secure && redirectToHttps) {
            HttpResponse resp = new HttpResponse(new HttpOutStream(outputStream));
            String host = requestHeader.getHeader("Host");
            if (host == null) {
                // Without a Host header the local address is used, and an IPv6 literal such as ::1
                // is bracketed to [::1] so its colons are not taken for a port separator.
                host = socket.getLocalAddress().getHostAddress();
                host = host.indexOf(':') < 0 ? host : "[" + host + "]";
            }
            int i = host.lastIndexOf(":");
            // A colon counts as a port separator only after the last closing bracket:
            // "example.com:8080" becomes "example.com" and "[::1]:80" becomes "[::1]", while
            // "[::1]" stays intact because its last colon precedes the bracket.
            if (i > 0 && i > host.lastIndexOf(']')) {
                host = host.substring(0, i);
            }
            if (redirectPort != 443) {
                host  += (":" + redirectPort);
            }
            // The request path is appended unchanged, query string included, so the client reaches
            // the same resource over HTTPS.
            final String url = "https://" + host + requestHeader.getPath();
            logger.info("Redirecting to:" + url);
            resp.sendRedirect(url);
        }
        else {
        
            // A request taken by the proxy leaves protocol null, so the connection is closed once
            // proxying returns.
            boolean proxied = false;
            if (proxyEnabled) {
                proxied = processProxy(requestHeader);
            }
            
            if (!proxied) {
                if (requestHeader.isUpgrade()) {
                    if (requestHeader.isWebSocketUpgrade()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.info("WebSocket: " + AbstractHandler.maskURLPwd(requestHeader.getPath()) + " from " + clientInfo);
                        }
                        // The WebSocket protocol takes over both buffered streams; whether the
                        // socket survives afterwards depends on its closeAfter result.
                        protocol = new WebSocketProtocol(inputStream, outputStream);
                    }
                // 必须放在WebSocket之后
                    else {
                        setName("UpgradeHandler");
                        protocol = new UpgradeProtocol(inputStream, outputStream);
                    }
                }
                else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("HTTP: "+ AbstractHandler.maskURLPwd(requestHeader.getPath()) + " from " + clientInfo);
                    }
                    setName("HttpHandler");
                    // rootPath is normalized here because HttpFileHandler checks that each
                    // resolved file path starts with this root.
                    protocol = new HttpFileHandler(inputStream, outputStream);
                    ((HttpFileHandler)protocol).rootDir = rootPath.normalize();
                    ((HttpFileHandler)protocol).cacheEnabled = cacheEnabled;
                }
            
                // All settings are applied before run; setArgs stores the request header that
                // closeConnection later reads back for its log line.
                if (protocol != null) {
                    protocol.setSource(this);
                    protocol.setBasicAuth(basicAuth);
                    protocol.setListener(listener);
                    protocol.setArgs(requestHeader);
                    protocol.setSSL(secure);
                    protocol.setClientIp(clientInfo);
                    try {
                        // The protocol runs on this thread; any Throwable it raises is logged and
                        // the close decision below still takes place.
                        protocol.run();
                    }
                    catch (Throwable t) {
                        logger.log(Level.WARNING, "PM RUN", t);
                    }
                }
                else {
                    logger.warning("No protocol for " + requestHeader.getPath());
                }
            }
        
        }

        // A protocol whose closeAfter returns false leaves the socket open after run returns; exit
        // can still close it later.
        if (protocol == null || protocol.closeAfter()) {
            closeConnection();
        }

    }

    /**
     * 没有基于路径的代理，目前只做一个全局代理
     */
    private final boolean processProxy(RequestHeader requestHeader) {
    	try {
            // Only one proxy handler, registered under the name __PXY, is consulted for every
            // request when proxyEnabled is set.
            HttpHandlerInterface p = HttpHandlerManager.getHandlerByName("__PXY");
            if (p == null) {
                return false;
            }
            p.setSSL(secure);
            p.setSource(this);
            p.setHeader(requestHeader);
    		// A handler that is not Proxyable raises ClassCastException, caught by the outer
    		// catch, so normal handling continues; isProxied false also falls back to normal
    		// handling.
    		if (!((Proxyable)p).isProxied()) {
    			return false;
    		}
    		try  {
    		    p.process(inputStream, outputStream);
    		}
    		catch (Exception e) {
    		    logger.log(Level.SEVERE, "processProxy", e);
                // Once the proxy has taken the request it counts as handled even if forwarding
                // fails; the client gets a 501 text reply instead.
                HttpResponse.sendText(new HttpOutStream(outputStream), "Failed to connect to upstream", 501);
            }
    		return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "processProxy", e);
        }
    	return false;
	}

    /**
     * Closing the connection and its associated data.
     */
    private void closeConnection() {
    	if (logger.isLoggable(Level.FINE)) {
    		String info = "Stop ProtocolManager, id:" + this.getId() + " ";
    		if (protocol != null) {
    		    // The cast holds because run passes the request header to setArgs before running
    		    // the protocol.
    		    info+= AbstractHandler.maskURLPwd(((RequestHeader)protocol.getArgs()).getPath());
    		}
    		logger.fine(info);
    	}
    	
        // Shutdown input and output
        try {
            // Plain connections are half-closed in both directions and their streams closed before
            // the socket; secure connections go straight to socket.close. Errors in this phase are
            // swallowed so the socket close below still runs.
            if (!secure) {
                if (!socket.isClosed()){
                    socket.shutdownInput();
                    socket.shutdownOutput();
                }
	            if (inputStream != null) {
	                inputStream.close();
	                // Nulling the streams makes a second call, such as exit after run, skip the
	                // stream closes.
	                inputStream = null;
	            }
	
	            if (outputStream != null) {
	                outputStream.close();
	                outputStream = null;
	            }
            }
        } catch (Throwable e) {
        }

        // Close socket
        try {
            socket.close();
        } catch (Throwable e) {
        	logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * 没有请求，或请求格式错误，需要关闭客户端
     */
    private final void rejectClient(String type, String clientIP) {
        // A null type means header parsing failed; either way the socket is closed without any
        // HTTP response.
        if (type != null) {
        	logger.warning("Unknown client was closed! Reason: " + type + " from:" + clientIP);
        }
        else {
        	logger.warning("Client from " + clientIP + " was closed because of no header");
        }

        try {
            socket.close();
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

	@Override
	public void exit() {
    	// exit does nothing until a protocol exists, so it has no effect on a thread still reading
    	// or checking the header.
    	if (protocol == null) return;
        listener = null;
		protocol.stop();
    	closeConnection();
	}

    @Override
    public Socket getSocket() {
        // Protocols and handlers reach the raw socket through this after receiving the thread via
        // setSource.
        return socket;
    }
    
}
