/*
 * Opens a TCP connection to host:port within the given connect timeout and, when secure is set,
 * layers TLS over it through the shared SSL factory. The resulting buffered streams are public
 * fields for the caller to read and write. Two instances are equal when host, port and timeout
 * match.
 */
package com.privitra;

import com.privitra.network.SSLFactoryInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

/**
 * 客户端连接，可选择使用SSL
 */
public class ClientConnection {
    private Socket socket;
    private String host;
    private int    port; 
    private int    timeout;
    private String token;
    
    public BufferedInputStream inputStream;
    public BufferedOutputStream outputStream;
    
    private int retryCount;
    
    public ClientConnection(String host, int port, int timeout, boolean secure) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.token = null;
        this.retryCount = 0;
        
        //TCP 连接，根据超时时间进行连接
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setSoLinger(true, 5);
        // timeout is in milliseconds and zero waits without limit; an unreachable host or an
        // expired timeout throws here, before any stream exists.
        socket.connect(new InetSocketAddress(host, port), timeout);

        if(secure) { // SSL connection
            // The TLS socket wraps the already connected plain socket, and the final true makes
            // closing the TLS socket also close the plain one.
            SSLSocket secured_socket = (SSLSocket) SSLFactoryInstance.get().createSocket(socket, host, port, true);
            this.inputStream = new BufferedInputStream(secured_socket.getInputStream());
            this.outputStream = new BufferedOutputStream(secured_socket.getOutputStream());
        }
        else {
            this.inputStream = new BufferedInputStream(socket.getInputStream());
            this.outputStream = new BufferedOutputStream(socket.getOutputStream());
        }
        
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(!(obj instanceof ClientConnection)) return false;
        ClientConnection conn = (ClientConnection)obj;
        
        // The secure flag is not compared, so a plain and a TLS connection to the same endpoint
        // with the same timeout count as equal.
        if(!host.equals(conn.host)) return false;
        if(port != conn.port) return false;
        if(timeout != conn.timeout) return false;
        return true;
    }
    
    
}
