package com.privitra.proxy;

import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.request.http.Cookie;

import java.util.List;

/**
 * Describes one proxied target. "Downstream" is the proxy's public origin, and "upstream" is the
 * target's own origin. The default methods translate URLs, headers and cookies between the two.
 */
public interface ProxyInterface {

    String SCHEME_HTTP = "http";
    String SCHEME_HTTPS = "https";
    /**
     * A whitelist entry starting with this character names another proxy by server ID, and that
     * proxy's whitelist decides instead.
     */
    public static final char TAG_PROXY = '@';

    // Get/update target info

    String getServerID();

    String getScheme();

    String getServer();

    int getPort();

    boolean isHttps();

    /**
     * Replace all absolute links to relative links
     * when forwarding proxy response from targeted server.
     * @return replace all absolute links to relative links
     */
    boolean repalceAbsoluteLink();

    /**
     * Add forward headers
     * @return add forward headers
     */
    boolean addForwardHeaders();

    /**
     * Additional HTTP headers added to request
     * @return additional headers
     */
    String[] getAddedHeaders();

    /**
     * Path white list for attacking detecting.
     * @return path white list
     */
    String[] getPathWhitelist();

    /**
     * Public path for targeted server, root path will be redirected to t.
     * @return public path.
     */
    String getPath();

    /**
     * Is current proxy disabled
     * @return true if current proxy disabled
     */
    boolean isDisabled();

    /**
     * Proxy auth info. Auth, requested by web server, will take care by the
     * proxy.
     * @return proxy auth info
     */
    EnvArg[] getProxyArgs();

    /**
     * Get downstream origin of current proxy, e.g. {@code https://localhost:5002}
     * @return downstream origin
     */
    String getDownStreamOrigin();

    void setDownStreamOrigin(String origin);

    /**
     * Preserve host header, it is for downstream request to the proxy server only
     * @return preserve host value
     */
    boolean preserveHost();

    /**
     * Preserve referrer, it is for downstream request to the proxy server only
     * @return preserve referrer value
     */
    boolean preserveReferrer();

    /**
     * Preserve origin header, it is for downstream request to the proxy server only
     * @return preserve origin value
     */
    boolean preserveOrigin();

    /**
     * Preserve path in request URL or location header, ts is for downstream request
     * @return preserve path value
     */
    boolean preservePath();

    // Oringin

    default String getOrigin() {
        StringBuilder sb = new StringBuilder();
        int port = getPort();

        if (isHttps()) {
            sb.append("https://");
            sb.append(getServer());
            if (port != 443 && port > 0) {
                sb.append(":" + port);
            }
        } else {
            sb.append("http://");
            sb.append(getServer());
            if (port != 80 && port > 0) {
                sb.append(":" + port);
            }
        }

        return sb.toString();
    }

    /**
     * {@code true} is requested path is current proxy's root path
     * @param path requested path
     * @return {@code true} is requested path is current proxy's root path
     */
    default boolean isRootPath(String path) {
        String myPath = getPath();

        if (myPath == path) {
            return true;
        }

        if (myPath == null) {
            return path.equals("/");
        }

        return myPath.equals(path);
    }

    default boolean isPathAllowed(String path, List<ProxyInterface> refs) {
        String[] whitelist = getPathWhitelist();
        if (whitelist == null) {
            return true;
        }

        for (String p : whitelist) {
            if (refs != null && p.charAt(0) == TAG_PROXY) {
                String targetID = p.substring(1);
                for (ProxyInterface ref : refs) {
                    if (ref.getServerID().equals(targetID)) {
                        return ref.isPathAllowed(path, refs);
                    }
                }
            } else {
                if (path.startsWith(p)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Get host with port, e.g. www.google.com:8080
     * @return host with port
     */
    default String getHost() {
        String host = getServer();
        int port = getPort();

        if (isHttps()) {
            if (port != 443 && port > 0) {
                host += ":" + getPort();
            }

        } else {
            if (port != 80 && port > 0) {
                host += ":" + getPort();
            }
        }

        return host;
    }

    /**
     * Example: "a" and "/a" both give getOrigin() + "/a", and null gives the bare origin.
     */
    default String getAbsolutePath(String path) {
        if (path == null) {
            return getOrigin();
        }

        if (path.startsWith("/")) {
            return getOrigin() + path;
        }

        return getOrigin() + "/" + path;
    }

    /**
     * {@code true} if there is one POST argument at least
     * @return {@code true} if there is one POST argument at least
     */
    default boolean hasPostArgs() {
        EnvArg[] args = getProxyArgs();
        if (args != null) {
            for (EnvArg arg: args) {
                if (arg.location == EnvArg.Location.POST) {
                    return true;
                }
            }
        }

        return false;
    }

    // Url tools
    default String toUpstreamReferer(String v) {
        if (v == null) {
            return null;
        }

        String origin = getDownStreamOrigin();

        if (v.startsWith(origin)) {
            v = v.substring(origin.length());
            v = getOrigin() + v;
            return v;
        }
        return null;
    }

    /**
     * Acts only on paths holding an encoded "//", that is, an embedded absolute URL. The two
     * passes encode the origins once and then twice, so single- and double-encoded copies are both
     * replaced. The scan resumes after each insertion so the inserted text is not matched again.
     * The unnormalized input is returned when nothing matched.
     */
    default String toUpStreamPath(String path) {
        if (path == null) {
            return null;
        }

        int c = linkInPath(path);
        if (c <= 0) {
            return path;
        }

        String pxy_origin = getDownStreamOrigin();
        String origin = getOrigin();

        boolean replaced = false;

        // Try to normalize path
        String target = HttpTool.normalizePath(path);

        for (int i = 0; i < 2; i++) {
            pxy_origin = HttpTool.encode(pxy_origin);
            origin = HttpTool.encode(origin);

            int s = 0;

            while (true) {
                int pos = target.indexOf(pxy_origin, s);
                if (pos == -1) {
                    break;
                } else {
                    target = target.substring(0, pos)
                            + origin
                            + target.substring(pos + pxy_origin.length());
                    s = pos + origin.length();
                    replaced = true;
                }
            }
        }

        if (replaced) {
            return target;
        }

        return path;
    }

    default String toDownSteramLocation(String location) {
        if (location == null) {
            return null;
        }

        String origin = getOrigin();
        if (location.startsWith(origin)) {
            String path = location.substring(origin.length());
            path = toDownStreamPath(path);
            return getDownStreamOrigin() + path;
        }

        int pos = location.indexOf("/", SCHEME_HTTPS.length() + "://".length());
        if (pos != -1) {
            String path = location.substring(pos);
            String n = toDownStreamPath(path);
            if (!path.equals(n)) {
                return location.substring(0, pos) + n;
            }
        }

        return null;
    }

    default String toDownStreamPath(String path) {
        if (path == null) {
            return null;
        }

        int c = linkInPath(path);
        if (c <= 0) {
            return path;
        }

        String origin = getOrigin();
        String pxy_origin = getDownStreamOrigin();

        boolean replaced = false;

        // Try to normalize path
        String target = HttpTool.normalizePath(path);

        for (int i = 0; i < 2; i++) {
            origin = HttpTool.encode(origin);
            pxy_origin = HttpTool.encode(pxy_origin);

            int s = 0;

            while (true) {
                int pos = target.indexOf(origin, s);
                if (pos == -1) {
                    break;
                } else {
                    target = target.substring(0, pos)
                            + pxy_origin
                            + target.substring(pos + origin.length());
                    s = pos + pxy_origin.length();
                    replaced = true;
                }
            }
        }

        if (replaced) {
            return target;
        }

        return path;
    }

    /**
     * Domain is dropped so the browser binds the cookie to the proxy host. Secure is dropped when
     * downstream is plain http, since browsers do not store Secure cookies over http. Returns true
     * if either attribute was removed.
     */
    default boolean toDownStreamCookie(Cookie cookie) {
        if (cookie == null) {
            return false;
        }

        boolean modified = false;

        if (cookie.getAttribute("Domain") != null) {
            cookie.removeAttribute("Domain");
            modified = true;
        }

        boolean secure = cookie.hasAttribute("Secure");
        boolean httpsDownstream = getDownStreamOrigin().startsWith(SCHEME_HTTPS + "://");
        if (secure && !httpsDownstream) {
            cookie.removeAttribute("Secure");
            modified = true;
        }

        return modified;
    }

    /**
     * Update proxy header for current proxied server locations:
     * simulate downstream
     * @param h header to update
     */
    default void updateDownstrem(HttpHeader h) {
        if (h == null) {
            return;
        }

        if (!preserveHost() ) {
            h.setHeader("Host", getHost());
        }

        String s = null;

        if (!preserveReferrer()) {
            s = h.getHeader("Referer");
            if (s != null) {
                String m = toUpstreamReferer(s);
                if (m != null) {
                    h.setHeader("Referer", m);
                } else {
                    h.removeHeader("Referer");
                }
            }
        }

        if (!preserveOrigin()) {
            s = h.getHeader("Origin");
            if (s != null) {
                if (s.equals(getDownStreamOrigin())) {
                    h.setHeader("Origin", getOrigin());
                } else {
                    h.removeHeader("Origin");
                }
            }
        }

        if (repalceAbsoluteLink()) {
            h.setHeader("Accept-Encoding", "identity");
        }

        if (addForwardHeaders()) {
            String scheme = getDownStreamOrigin().startsWith(ProxyInterface.SCHEME_HTTPS + "://")
                ? ProxyInterface.SCHEME_HTTPS
                : ProxyInterface.SCHEME_HTTP;
            h.addForwardHeaders(scheme);
        }

        String[] hs = getAddedHeaders();
        if (hs != null) {
            for (String ha : hs) {
                h.addHeader(ha);
            }
        }
    }

    /**
     * Applies this proxy's mapping first, then every ref in list order, each one working on the
     * previous result.
     */
    default String updatePath(String path, List<ProxyInterface> refs) {
        if (preservePath()) {
            return path;
        }

        if (linkInPath(path) <= 0) {
            return path;
        }

        String n = toUpStreamPath(path);

        if (refs != null) {
            for (ProxyInterface r : refs) {
                n = r.toUpStreamPath(n);
            }
        }

        return n;
    }

    /**
     * Update back-end server location to public path of client's browser:
     * roll back downstream
     * @param h header from web server
     */
    default void updateUpstream(HttpHeader h) {
        if (h == null) {
            return;
        }

        String s = h.getHeader("Location");
        if (s != null) {
            s = toDownSteramLocation(s);
            if (s != null) {
                h.setHeader("Location", s);
            }
        }

        List<HttpHeader.Entry> cookies = h.getHeaders("Set-Cookie");
        int l = cookies.size();

        if (l > 0) {
            for (int i = 0; i < l; i++) {
                HttpHeader.Entry e = cookies.get(i);
                Cookie cookie = new Cookie(e.value);
                if (toDownStreamCookie(cookie)) {
                    h.removeHeader(e.index);
                    h.addHeader("Set-Cookie", cookie.toString());
                }
            }
        }

        h.removeHeader("Content-Security-Policy");
    }

    /**
     * Returns 1 if "%2F%2F" occurs, 2 if only "%252F%252F" occurs, and -1 otherwise, including for
     * null. The match is case-sensitive, and each loop runs at most once.
     */
    static int linkInPath(String path) {
        if (path != null) {
            int s = 0;

            while (true) {
                int pos = path.indexOf("%2F%2F", s);
                if (pos == -1) {
                    break;
                }
                return 1;
            }

            s = 0;
            while (true) {
                int pos = path.indexOf("%252F%252F", s);
                if (pos == -1) {
                    break;
                }
                return 2;
            }
        }

        return -1;
    }
}
