/*
 * Relays one HTTP exchange between a client connection (in/out) and an upstream server
 * (in_up/out_up) for the target described by a ProxyInterface. forward checks the path, rewrites
 * the request headers and path through the proxy and its refs, and then sends either the client's
 * own request or a synthesized form POST upstream. forwardResponse reads the upstream reply,
 * answers a 401 with Basic or NTLM login when configured, rewrites Location and cookie headers,
 * and pipes the body back through an optional link filter. The streams are shared by every method,
 * so steps must run in this order: request header, request body, response header, response body.
 */
package com.privitra.proxy;

import com.privitra.AbsoluteLinkFilter;
import com.privitra.AttackException;
import com.privitra.StreamPipe;
import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.request.http.Cookie;
import com.privitra.tools.Base64;
import com.privitra.tools.StringUtil;
import com.privitra.tools.Variable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyForward {

    /**
     * Shared by all instances; FINE-level messages include full headers and POST bodies, so each
     * is guarded by isLoggable to skip building the strings.
     */
    private static final Logger logger = Logger.getLogger(ProxyForward.class.getName());

    /**
     * Client-side streams: the request arrives on in and the response is written to out.
     */
    private BufferedInputStream in;
    private BufferedOutputStream out;

    /**
     * Upstream-side streams: requests go out on out_up and replies are read from in_up, including
     * the extra round trips made for authentication.
     */
    private BufferedInputStream in_up;
    private BufferedOutputStream out_up;

    private ProxyInterface proxy;
    /**
     * Other proxies consulted for whitelist delegation, path rewriting and Location mapping; null
     * disables those steps.
     */
    private List<ProxyInterface> refs;
    private Variable variables;

    /**
     * Cookie name used to carry a rewritten redirect location back to this proxy on the client's
     * next request.
     */
    private static final String COOKIE_REF = "_SV_PXY_REF";

    public ProxyForward(
            BufferedInputStream in,
            BufferedOutputStream out,
            BufferedInputStream in_up,
            BufferedOutputStream out_up,
            ProxyInterface proxy,
            List<ProxyInterface> refs,
            Variable variables) {

        this.in = in;
        this.out = out;
        this.in_up = in_up;
        this.out_up = out_up;
        this.proxy = proxy;
        this.refs = refs;
        this.variables = variables;
    }

    private String getRefererFromCookie(HttpHeader h) {
        String cookie;
        String ref;

        if ((cookie = h.getCookie()) == null) {
            return null;
        }

        ref = (new Cookie(cookie)).getValue(COOKIE_REF);
        if (ref == null || ref.length() <= "http://".length()) {
            return null;
        }

        if (h.getHeader("Referer") == null) {
            return null;
        }
        return ref;
    }

    /**
     * @return it returns true while keep-alive is requested, or returns false.
     * 
     */
    public boolean forward(HttpHeader h, boolean useRelaiveReferer)
            throws IOException, AttackException {

        // Request bodies are only copied by Content-Length or as a WebSocket stream, so a chunked
        // request is refused before anything is sent upstream.
        String t = h.getHeader("Transfer-Encoding");
        if ("chunked".equalsIgnoreCase(t)) {
            throw new IOException("Chunked transfer encoding not supported in request");
        }

        String req = h.getPath();

        // A bare "/" is answered locally with a 302 to the configured public path; nothing goes
        // upstream, and true keeps the client connection open.
        if ("/".equals(req) && proxy.getPath() != null) {
            sendRedirect(proxy.getPath(), out);
            return true;
        }

        // The whitelist is checked on both the raw path and its normalized form, so encoded dots,
        // slashes or backslashes cannot slip past a prefix check. For example, "/pub/%2e%2e/admin"
        // passes a "/pub" prefix raw, but normalizes to "/admin".
        if (!proxy.isPathAllowed(req, refs) || !proxy.isPathAllowed(normalizeRequestPath(req), refs)) {
            String msg = "Path access denied: " + req;
            logger.severe(msg);
            throw new IOException(msg);
        }

        // The cookie referer must be read before updateDownstream, because that call applies the
        // proxy's Referer rewriting first and only then sets the cookie value.
        String refDown = getRefererFromCookie(h);
        req = updateDownstream(h, req, refDown);

        // sendPostRequest returns true when it has already written a complete synthesized request;
        // only otherwise is the client's own header and body forwarded.
        if (!sendPostRequest(req, h)) {
            forwardReqHeader(h, req);
            forwardReqBody(h);
        }

        return forwardResponse(h, req, useRelaiveReferer, refDown);
    }

    /**
     * Drops the query, then decodes %2e and %2f even when double-encoded (the "(25)*" allows
     * %252e, %25252e and so on) and turns backslashes into slashes. Dot segments are then resolved
     * on a stack. Example: "/a/%252e%252e/b?x" becomes "/a/../b", the segments are "", "a", "..",
     * "b", the ".." pops "a", and the result is "/b".
     */
    private static String normalizeRequestPath(String path) {
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        String p = path.replaceAll("(?i)%(25)*2e", ".")
                .replaceAll("(?i)%(25)*2f", "/")
                .replace('\\', '/');
        Deque<String> segments = new ArrayDeque<>();
        for (String s : p.split("/", -1)) {
            if (".".equals(s)) {
                continue;
            }
            if ("..".equals(s)) {
                segments.pollLast();
                continue;
            }
            segments.addLast(s);
        }
        return String.join("/", segments);
    }

    /**
     * Header rewriting runs before the cookie referer is applied, so a non-null refDown overrides
     * whatever Referer the proxy produced. The returned path is the one written on the upstream
     * request line.
     */
    private String updateDownstream(HttpHeader header, String path, String refDown) {
        proxy.updateDownstrem(header);

        if (refDown != null) {
            header.setHeader("Referer", refDown);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Referer updated to: " + refDown + " for path: " + path);
            }
        }

        return proxy.updatePath(path, refs);
    }

    /**
     * For each ref that can map the upstream Location, it writes the new Location and a COOKIE_REF
     * cookie holding that value, so the next request can recover its referer. A later matching ref
     * is applied after an earlier one.
     */
    private void updateUpstream(HttpHeader header, String path, boolean useRelaiveReferer, String refDown) {
        proxy.updateUpstream(header);

        if (refs != null) {
            String v = header.getHeader("Location");
            if (v != null) {
                for (ProxyInterface ref : refs) {
                    String n = ref.toDownSteramLocation(v);
                    if (n != null) {
                        header.setHeader("Location", n);
                        header.setHeader("Set-Cookie", HttpHeader.createCookie(COOKIE_REF, n, null, "/", 60L, useRelaiveReferer,
                                true, "None"));
                    }
                }
            }
        }

        // When the request carried the referer cookie, a COOKIE_REF cookie with an empty value and
        // 0L is set after the loop, after the referer has been used.
        if (refDown != null) {
            header.setHeader("Set-Cookie",
                    HttpHeader.createCookie(COOKIE_REF, "", null, "/", 0L, useRelaiveReferer, true, "None"));
        }
    }

    private final boolean forwardResponse(HttpHeader h, String path, boolean useRelaiveReferer, String refDown)
            throws IOException, AttackException {

        // An upstream 401 may be consumed here by an authentication exchange. In that case the
        // header that follows the login replaces it, and the client never sees the 401.
        HttpHeader hr = new HttpHeader(in_up, false);
        if (hr.getStatus() == 401) {
            if (sendAuthRequest(hr, h, path)) {
                hr = new HttpHeader(in_up, false);
            }
        }

        updateUpstream(hr, path, useRelaiveReferer, refDown);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("--- response header received:\r\n" + hr.toString());
        }

        int status = hr.getStatus();
        if (status == 301) {
            // Permanent redirects are passed on as temporary ones
            status = 302;
        }

        // The status line is always sent as HTTP/1.1 with the upstream status message, even when
        // the status number was changed from 301 to 302.
        String s = "HTTP/1.1 " + status + " " + hr.getStatusMsg() + "\r\n";
        out.write(StringUtil.toAsciiBytes(s));
        out.write(hr.getBytes());
        out.flush();

        String t = hr.getHeader("Transfer-Encoding");
        AbsoluteLinkFilter filter = null;

        if (proxy.repalceAbsoluteLink()) {
            String host = proxy.getHost();
            if (host.startsWith("www.")) {
                host = host.substring("www.".length());
            }
            byte[] hostBytes = StringUtil.toAsciiBytes(host);
            filter = new AbsoluteLinkFilter(hostBytes);
        }

        if ("chunked".equals(t)) {
            ProxyBody.pipeChunkedResp(in_up, out, filter);
        } else {
            s = hr.getHeader("Content-Length");
            // A missing Content-Length is passed as -1 to pipeResp.
            int len = s != null ? Integer.parseInt(s) : -1;
            ProxyBody.pipeResp(in_up, out, len, filter);
        }

        out.flush();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("--- response finished");
        }

        // A response with no header lines, or with Connection: Close, ends the keep-alive loop by
        // returning false.
        if (hr.getHeaderSize() == 0) {
            return false;
        }

        if ("Close".equalsIgnoreCase(hr.getHeader("Connection"))) {
            return false;
        }
        return true;
    }

    /**
     * Makes the request look as if it came from the upstream origin itself. Content-Length is 0
     * for the auth retries and the form body size for synthesized POSTs.
     */
    private final void modifyReqHeaderForAuth(HttpHeader header, int length) {
        String origin = proxy.getOrigin();
        header.setHeader("Referer", origin + header.getPath());
        header.setHeader("Origin", origin);
        header.setHeader("Content-Length", Integer.toString(length));
    }

    /**
     * Sending auth request
     * @param hr response from back-end
     * @param h request to back-end
     * @param path the upstream path of the request
     * @return true if auth request will be send
     * @throws IOException
     * @throws AttackException
     */
    private final boolean sendAuthRequest(HttpHeader hr, HttpHeader h, String path)
            throws IOException, AttackException {

        if (hr.getStatus() != 401) {
            return false;
        }

        // The credentials come from proxy args named like "Authorization.Basic.user"; when none
        // match, the type stays NONE and the 401 is passed to the client.
        AuthArgs args = new AuthArgs(h);

        if (args.type == AuthType.NONE) {
            return false;

        } else if (args.type == AuthType.BASIC) {
            modifyReqHeaderForAuth(h, 0);
            // The 401 body must be drained from in_up before the retry, otherwise it would be read
            // as the next response header.
            ProxyBody.skipRespBody(in_up, hr);
            sendBasicAuthRequest(args.user, args.password, h, path);

        } else if (args.type == AuthType.NTLM) {
            modifyReqHeaderForAuth(h, 0);
            ProxyBody.skipRespBody(in_up, hr);

            try {
                HttpNTLM ntlm = new HttpNTLM(args.user, args.password, in_up, out_up);
                ntlm.login(h);

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("NTLM authentication finished");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to send NTLM auth header", e);
                // the 401 body was skipped and the login left the upstream stream at an unknown place
                throw new IOException("NTLM login failed", e);
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Writes the header again with the upstream path and the Authorization header. Any IOException
     * is only logged, and the caller still reads a response from in_up.
     */
    private void sendBasicAuthRequest(String auth, String pass, HttpHeader h, String path) {
        String auth64 = generateBasicAuth(auth, pass);
        h.setHeader("Authorization", auth64);

        String reqLine = h.getMethod() + " " + path + " HTTP/1.1" + "\r\n";
        try {
            out_up.write(StringUtil.toAsciiBytes(reqLine));
            out_up.write(h.getBytes());
            out_up.flush();

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to send basic auth header", e);
        }
    }

    private static final String generateBasicAuth(String user, String pass) {
        // For user "u" and password "p", this Base64-encodes the UTF-8 bytes of "u:p" and prefixes
        // "Basic ".
        return "Basic " + Base64.encode((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    private void forwardReqHeader(HttpHeader h, String path) throws IOException {

        String reqLine = h.getMethod() + " " + path + " HTTP/1.1" + "\r\n";

        out_up.write(StringUtil.toAsciiBytes(reqLine));
        out_up.write(h.getBytes());
        out_up.flush();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("--- request header forwarded, reqLine: " + reqLine
                    + ", headers: " + h.toString());
        }
    }

    /**
     * Exactly Content-Length bytes are copied so that the next pipelined request stays unread on
     * in. A WebSocket upgrade without a body instead gets a background thread that keeps copying
     * the client stream upstream.
     */
    private void forwardReqBody(HttpHeader h) throws IOException {
        String s = h.getHeader("Content-Length");
        int len = s != null ? Integer.parseInt(s) : -1;

        if (len > 0) {
            StreamPipe.copy(in, out_up, len);
        } else if (h.isWebSocketUpgrade()) {
            StreamPipe pipe = new StreamPipe(in, out_up);
            (new Thread(pipe, "ProxyRequest")).start();
        }
    }

    private final boolean sendPostRequest(String path, HttpHeader h) throws IOException {

        // A request the client already sends as POST is forwarded unchanged; only other methods on
        // the proxy's root path are replaced by a POST.
        if ("POST".equals(h.getMethod().toUpperCase())) {
            return false;
        }

        if (variables == null) {
            return false;
        }

        EnvArg[] args = proxy.getProxyArgs();
        if (args == null) {
            return false;
        }

        if (!proxy.isRootPath(path) || !proxy.hasPostArgs()) {
            return false;
        }

        h.setHeader("Content-Type", "application/x-www-form-urlencoded");

        String body = buildPostBody(args, h);
        // The client's own body must be consumed from in even though it is discarded, so the
        // client stream stays aligned for the next request.
        ProxyBody.skipRequestBody(in, h);

        byte[] postBytes = StringUtil.toAsciiBytes(body);
        modifyReqHeaderForAuth(h, postBytes.length);

        // Variable substitution is applied to the request line path as well as to argument values.
        String reqLine = "POST " + variables.replace(path) + " HTTP/1.1" + "\r\n";

        out_up.write(StringUtil.toAsciiBytes(reqLine));
        out_up.write(h.getBytes());
        out_up.write(postBytes);
        out_up.flush();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("--- POST request forwarded, reqLine: " + reqLine
                    + ", headers: " + h.toString()
                    + ", body: " + body);
        }

        return true;
    }

    /**
     * POST args become URL-encoded name=value pairs joined by "&", and HEADER args are set on h as
     * a side effect. For example, POST args a=1 and b=x y give "a=" + encode("1") + "&b=" +
     * encode("x y").
     */
    private final String buildPostBody(EnvArg[] args, HttpHeader h) {
        StringBuilder sb = new StringBuilder();

        for (EnvArg arg : args) {
            if (arg.location == EnvArg.Location.POST) {
                if (sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(HttpTool.encode(arg.name));
                sb.append("=");

                sb.append(HttpTool.encode(variables.replace(arg.value)));
            } else if (arg.location == EnvArg.Location.HEADER) {
                h.setHeader(arg.name, variables.replace(arg.value));
            }
        }

        return sb.toString();
    }

    /**
     * Sending redirect to client's brower
     * @param location URL of new location
     * @param out output stream
     * @throws IOException
     */
    public static void sendRedirect(String location, OutputStream out)
            throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Send redirect to: " + location);
        }

        // Content-Length: 0 lets the client keep the connection open after this bodyless 302.
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 302 Found\r\n");
        sb.append("Location: ").append(location).append("\r\n");
        sb.append("Content-Length: 0\r\n");
        sb.append("\r\n");

        out.write(StringUtil.toAsciiBytes(sb.toString()));
        out.flush();
    }

    /**
     * Auth type
     */
    enum AuthType {
        NONE, BASIC, NTLM
    }

    /**
     * Authentication arguments
     */
    class AuthArgs {
        public AuthType type = AuthType.NONE;
        public String user;
        public String password;

        /**
         * Only HEADER-located args are examined; when several name an auth type, the last one
         * processed sets the type.
         */
        AuthArgs(HttpHeader h) {
            EnvArg[] envArgs = proxy.getProxyArgs();
            if (envArgs == null) {
                return;
            }
            for (EnvArg arg : envArgs) {
                switch (arg.location) {
                    case HEADER:
                        parseArg(arg, h);
                        break;
                    default:
                        break;
                }
            }
        }

        private void parseArg(EnvArg arg, HttpHeader h) {
            String prefix = "Authorization.";
            // "Authorization.NTLM.password" splits into type "NTLM" and key "password". A name
            // without a second dot, or with an unknown type, is ignored, and keys other than user
            // or password only set the type.
            if (arg.name.startsWith(prefix)) {
                String t = arg.name.substring(prefix.length());
                int p = t.indexOf('.');
                if (p == -1) {
                    return;
                }

                String type = t.substring(0, p);
                if ("Basic".equalsIgnoreCase(type)) {
                    this.type = AuthType.BASIC;
                } else if ("NTLM".equalsIgnoreCase(type)) {
                    this.type = AuthType.NTLM;
                } else {
                    logger.warning("Unknown auth type: " + type);
                    return;
                }
                

                String key = t.substring(p + 1);
                if ("user".equalsIgnoreCase(key)) {
                    this.user = variables.replace(arg.value);
                } else if ("password".equalsIgnoreCase(key)) {
                    this.password = variables.replace(arg.value);
                }

            } else {
                // Any other HEADER arg is copied onto the upstream request as a header, with
                // variables substituted.
                String v = variables.replace(arg.value);
                h.setHeader(arg.name, v);
            }
        }
    }
}
