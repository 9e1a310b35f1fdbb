/*
 * Answers one already-parsed HTTP request: after optional Basic authentication it serves GET and
 * HEAD from files under rootDir, routes POST and query-carrying GET or HEAD requests to handlers
 * registered by path, answers OPTIONS, and rejects other methods with 405. ConnectionThread fills
 * rootDir and cacheEnabled before the request runs. Handler failures and file I/O errors become a
 * 404 reply, and requests for files that cannot be served are logged and reported to the monitor
 * handler. The output stream and socket are closed when handling ends, so each connection carries
 * a single request.
 */
package com.privitra;

import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.Response;
import com.privitra.http.handler.AbstractHttpAPIHandler;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpMonitorHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.file.PathTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * 处理HTTP请求，提供本地文件（包括静态文件以及动态文件（servlet）
 * 也处理POST请求，返回给POST的处理结果
 * 
 * @see Protocol
 */
public final class HttpFileHandler extends ProtocolHandler {

	/**
	 * Expected to be normalized, since resolveFile tests normalized request paths against it with
	 * startsWith.
	 */
	Path rootDir;// 发布的文件根目录
	/**
	 * Passed to Response.toStream as its cache setting.
	 */
	boolean cacheEnabled; // 是否打开浏览器客户端cache功能
	
	public HttpFileHandler(BufferedInputStream inputStream, BufferedOutputStream outStream) {
		super(inputStream, outStream);
	}
	
	/**
	 * 处理HTTP客户端请求，向客户端发送本地文件
	 */
    @Override
    public final void handleRequest() {
        
        // Missing or rejected credentials get a Basic authentication challenge and no further
        // handling; the connection is still closed below.
        if (basicAuth && !authorized(requestHeader.getHeader("Authorization"))){
            HttpResponse.sendBaiscAuthReq(new HttpOutStream(outputStream));
        }
        else {
        
            String method = requestHeader.getMethod();
            String uri = requestHeader.getPath();
    
            try {
                // Method names are compared case-sensitively, so a request line using "get"
                // receives the 405 reply.
                if ("GET".equals(method)) {
                    serveFile(uri, false, requestHeader);
                }
                else if ("HEAD".equals(method)) {
                    serveFile(uri, true, requestHeader);
                }
                else if ("POST".equals(method)) {
                    HttpHandlerInterface h = null;
                    try {
                        // POST handlers are looked up by the full uri, query string included,
                        // whereas GET and HEAD split the query off before lookup.
                        h = HttpHandlerManager.getHandler(uri);
                        if (h != null) {
                            // 大部分HTTP请求无需解析分析参数，直接交给handler去做
                            h.setHeader(requestHeader);
                            h.setSSL(ssl);
                            h.process(socket, outputStream);
                        }
                        else {
                            // With no POST handler nothing is written; the connection is simply
                            // closed after the flush.
                            logger.severe("No Post handler for " + uri);
                        }
                    }
                    catch (Exception t) {
                        logger.log(Level.SEVERE, t.getMessage(), t);
                        // The handler failure is rethrown as IOException, so the client receives
                        // the 404 Not Found text from the catch below.
                        throw new IOException("Failed to init handler for " + uri);
                    }
                }
                else if ("OPTIONS".equals(method)) {
                    HttpResponse.sendOptions(new HttpOutStream(outputStream));
                }
                else {
                    String msg = "unsupported method type: " + method;
                    HttpResponse.sendText(new HttpOutStream(outputStream), msg, 405);
                }
                
                outputStream.flush();
                
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, uri, ioe);
                HttpResponse.sendText(new HttpOutStream(outputStream), "Not Found", 404);
            }
            
        }
        
        // Stream and socket are closed whatever happened above, so the connection ends here
        // regardless of ConnectionThread's closeAfter check.
        try {
            outputStream.close();
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
    }

    /**
     * Whether the Basic credentials name a user of the user list or the administrator.
     */
    private static boolean authorized(String auth) {
        String[] basic;
        try {
            // An IllegalArgumentException from parsing counts as failed authentication, as does a
            // null result.
            basic = AbstractHttpAPIHandler.basicCredentials(auth);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        // Credentials pass when the name and password match an entry of the user list or the
        // administrator account.
        return basic != null && (UserDataManager.getUserList().getUserByName(basic[0], basic[1]) != null
                || AbstractHttpAPIHandler.isAdmin(basic[0], basic[1]));
    }

	/**
	 * 计算文件所在的真实路径，
	 * 如果对应目录，判断目录下是否有index.html文件，如果有，回复目录下的index.html文件
	 */
    private final Path resolveFile(String url) {
        
        // 改变路径分隔符，不同平台下，路径分隔符是不同的
        Path path = rootDir.resolve(PathTool.toRelative(HttpTool.decode(url)));

        // Containment check: a decoded path such as a/../../secret normalizes to a location
        // outside rootDir and yields null; the un-normalized path is what gets returned otherwise.
        if (!path.normalize().startsWith(rootDir)) {
            return null;
        }

        // 如果目录下有index.html文件，回复index.html
        if (Files.isDirectory(path) && Files.exists(path.resolve("index.html"))) {
            return path.resolve("index.html");
        }

        return path;
    }

    /**
     * 由客户端的Request取得相应文件，如果文件存在，Send out file with MIME Type
     * otherwise send a error.
     * 
     * 处理get|head，调用servlet执行uri,然后返回
     * 
     */
    private void serveFile(String uri, boolean onlyHeader, RequestHeader requestHeader)
    		throws IOException {

        // 判断是否是动态处理器类型（servlet）文件
        int p = uri.indexOf('?');
        String path;
        if(p > 0) {
            path = uri.substring(0, p);
            HttpHandlerInterface h = null;
            try {
                h = HttpHandlerManager.getHandler(path);
                if (h != null) {
                    // 大部分HTTP请求无需解析分析参数，直接交给handler去做
                    h.setHeader(requestHeader);
                    h.setSSL(ssl);
                    h.process(socket, outputStream);
                    return;
                }
            }
            catch (Exception t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
                throw new IOException("Failed to init handler for " + uri);
            }
        }
        else {
            path = uri;
        }
        
        // A null result, for a path outside rootDir, is passed on to Response.toStream as is.
        Path file = resolveFile(path);

        // X-Forwarded-Proto lets a front end that terminated TLS mark the request as HTTPS even on
        // a plain connection.
        boolean isHttps = ssl || "https".equalsIgnoreCase(requestHeader.getHeader("X-Forwarded-Proto"));
        if (!Response.toStream(file, new HttpOutStream(outputStream), onlyHeader, requestHeader, false, cacheEnabled, isHttps)) {
            String message = "Client from " + clientIp + " access invalid file:" + uri;
            logger.warning(message);
            // Favicon misses are logged but not reported to the monitor.
            if (!uri.toLowerCase().contains("favicon")) {
                reportToMonitor(message, clientIp, uri);
            }
        }
      
    }
	
    /**
     * stop does nothing; handling ends only when handleRequest returns.
     */
    @Override
    public final void stop() {
        
    }

    /**
     * Records an event with code 1, the client IP, message and path, stamped with the current
     * time; a missing handler or a failure is only logged and never changes the response.
     */
    private static void reportToMonitor(String errMsg, String clientIP, String url) {
        try {
            HttpMonitorHandlerInterface monitorHandler = HttpHandlerManager.getMonitorHandler("MONITOR");
            if (monitorHandler != null) {
                Map<String, Object> baseInfo = new HashMap<String, Object>();
                baseInfo.put("clientIP", clientIP);
                baseInfo.put("errMsg", errMsg);
                baseInfo.put("reqPath", url);
                monitorHandler.record(1, baseInfo, System.currentTimeMillis());
            }
            else {
                logger.log(Level.WARNING, "HttpMonitorHandler was not registered.");
            }
        }
        catch (Exception t) {
            logger.log(Level.WARNING, "Failed to get HttpMonitorHandler instance: " + t.getMessage(), t);
        }
    }
    

}
