/*
 * Wraps a Trilead SSH connection for a websocket terminal. The constructor opens the transport,
 * connect authenticates, and requestShell or execCommand opens one session whose stdout is read
 * through receive and whose stdin is fed by send. Authentication tries public key, then password,
 * then keyboard-interactive, asking the supplied callback whenever a secret is missing or
 * rejected. The connected flag is set only after a successful login and gates send, ping and SFTP
 * access. disconnect closes the streams, then the session, the SFTP client and the transport, in
 * that order.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.Filterable;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.SimpleBuffer;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DebugLogger;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3Extension;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHWrapper implements DebugLogger {

    public static final String KEYBOARD_INTERACTIVE = "keyboard-interactive";
    private Connection conn;
    private Session sess;
    private InputStream inStream;
    private OutputStream outStream;
    private SSHConfig cfg;
    private BufferInterface buf;
    /**
     * Written by connect and disconnect and read by send, ping and getSFTPClientInstance; volatile
     * so a disconnect on one thread is seen by readers on another.
     */
    private volatile boolean connected;
    /**
     * Capacity given to each SimpleBuffer created over the session's stdout.
     */
    private static final int LENGTH_BUFFER = 4096;
    private SFTPv3Client sftp = null;
    private ChannelListener listener;
    private static final Logger logger = Logger.getLogger(SSHWrapper.class.getName());
    /**
     * Sent unchanged as the encoded terminal modes of every PTY request made here.
     */
    private static final byte[] TERMINAL_MODES = { 3, 0, 0, 0, 127, 42, 0, 0, 0, 1, 80, 0, 0, 96, 0, 81, 0, 0, 96, 0, 0 };

    public SSHWrapper(ChannelListener listener, SSHConfig cfg) throws IOException {
        this.listener = listener;
        this.cfg = cfg;
        this.conn = new Connection(cfg.server, cfg.port);
        // Routes the library's debug output into this object's log method.
        conn.enableDebugging(true, this);

        if (cfg.localBindAddr != null && !cfg.localBindAddr.isEmpty()) {
            // With a local bind address configured, the library opens its socket through this
            // factory so outgoing traffic leaves from that address; port 0 lets the operating
            // system pick the local port.
            conn.setProxyData((host, port, timeout) -> {
                Socket s = new Socket();
                s.bind(new InetSocketAddress(cfg.localBindAddr, 0));
                s.connect(new InetSocketAddress(host, port), timeout);
                return s;
            });
        }
        // Network connect happens last, after debugging and any proxy are in place; it passes no
        // host key verifier, and failures surface as the constructor's IOException.
        conn.connect(null, 0, 0);
    }

    /**
     * Returns true once the server accepts a password, and false only when the callback returns
     * null. A non-empty cfg.pwd is tried first and at most once; every later attempt asks the
     * callback with a single non-echoed "Password: " prompt.
     */
    private boolean authPassword(AuthCallbackInterface aci) throws IOException {

        boolean authenticated = false;

        String[] answers = null;

        if (cfg.pwd != null && cfg.pwd.length() > 0) {
            answers = new String[1];
            answers[0] = cfg.pwd;
        }

        String[] prompts = { "Password: " };
        boolean[] echo = { false };

        // Keeps asking the callback for a password until the server accepts one
        // or the callback gives up by returning null.
        while (authenticated == false) {
            // if password is not present, request in the callback
            if (answers == null) {
                answers = aci.onAuth("password", null, null, prompts, echo);
            }
            if (answers == null) {
                return false;
            }

            authenticated = conn.authenticateWithPassword(cfg.username, answers[0]);
            // Clearing answers makes the next iteration ask the callback instead of resending the
            // rejected value.
            answers = null;
        }
        return authenticated;
    }

    /**
     * Builds a fresh InteractiveLogic for each attempt so every round of challenges goes to the
     * callback again; the loop only exits with true.
     */
    private boolean authKeybaordInteractive(AuthCallbackInterface aci) throws IOException {

        boolean authenticated = false;

        // Retries until the server accepts the answers; a failed callback closes the connection.
        while (authenticated == false) {

            InteractiveLogic logic = new InteractiveLogic(aci);
            authenticated = conn.authenticateWithKeyboardInteractive(cfg.username, logic);
        }
        return authenticated;
    }

    /**
     * Tries each method the server offers for cfg.username and stops at the first success, which
     * sets connected. Returns false when none succeeds and leaves connected unchanged.
     */
    public boolean connect(AuthCallbackInterface aci, boolean isDemo) throws IOException {

        boolean authenticated = false;

        List<String> methods = Arrays.asList(conn.getRemainingAuthMethods(cfg.username));

        logger.info("Avaialble auth methods on " + cfg.server + ": " + String.join(",", methods));

        if (cfg.keyfile != null) {
            if (methods.contains("publickey")) {
                // A keyfile value starting with a PEM header is used as the key text itself; any
                // other value is treated as a file path.
                if (cfg.keyfile.startsWith("-----BEGIN")) {
                    authenticated = conn.authenticateWithPublicKey(cfg.username, cfg.keyfile.toCharArray(), cfg.keyfilePwd);

                } else {
                    File keyFile = new File(cfg.keyfile);
                    if (keyFile.exists()) {
                        authenticated = conn.authenticateWithPublicKey(cfg.username, keyFile, cfg.keyfilePwd);
                    } else {
                        // A missing key file is not an error; control falls through to password
                        // and keyboard-interactive.
                        logger.warning("keyFile not found:" + cfg.keyfile + ", wil try other auth methods.");
                    }
                }
                if (authenticated) {
                    connected = true;
                    return true;
                }
            } else {
                logger.warning("publickey auth is not available on SSH server: " + cfg.server);
            }

        }
        if (methods.contains("password")) {
            authenticated = authPassword(aci);
            if (authenticated) {
                connected = true;
                return true;
            }
        }

        // Reached only when password auth is not offered or the callback gave up on it.
        if (methods.contains(KEYBOARD_INTERACTIVE)) {
            authenticated = authKeybaordInteractive(aci);
            if (authenticated) {
                connected = true;
            }
        }

        return authenticated;
    }

    /**
     * Splits newline-separated NAME=value lines into a map and trims both sides. Lines with no '='
     * or starting with '=' are skipped, and a repeated name keeps its last value. Example:
     * "LANG=C\nFOO = bar\n=x" gives {LANG=C, FOO=bar}. Returns null for null or empty input.
     */
    private static final HashMap<String, String> envVarsToMap(String envVars) {
        if (envVars == null || envVars.length() <= 0) {
            return null;
        }
        logger.info("Requesting env variables: " + envVars);
        String[] vars = envVars.split("\n");
        HashMap<String, String> map = new HashMap<String, String>();
        for (String item : vars) {
            // 61 is '='
            int pos = item.indexOf(61);
            if (pos > 0) {
                String key = item.substring(0, pos).trim();
                String value = item.substring(pos + 1).trim();
                if (value.endsWith("\r")) {
                    value = value.substring(0, value.length() - 1);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Opens a new session and replaces sess, the streams and buf; must follow a successful
     * connect. The PTY is requested before the shell starts, because SSH expects the pty-req ahead
     * of the shell request.
     */
    public void requestShell(String envs) throws Exception {

        sess = conn.openSession();
        HashMap<String, String> map = envVarsToMap(envs);
        requestEnvs(map);
        sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, TERMINAL_MODES);
        sess.startShell();

        inStream = sess.getStdout();
        buf = new SimpleBuffer(LENGTH_BUFFER, inStream);
        outStream = sess.getStdin();
    }

    /**
     * Logs each key at warning level as not sent, and no request reaches the server; a null or
     * empty map does nothing.
     */
    public void requestEnvs(HashMap<String, String> map) {
        if (map != null && !map.isEmpty()) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                try {
                    logger.warning("Not sent (the SSH library has no env request): " + key);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to set env variable: " + key + "=" + value, e);
                }
            }
        }
    }

    /**
     * Same setup as requestShell, but runs one command on the PTY instead of an interactive shell.
     */
    public void execCommand(String command, String envs) throws Exception {
        sess = conn.openSession();
        HashMap<String, String> map = envVarsToMap(envs);
        requestEnvs(map);
        sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, TERMINAL_MODES);
        sess.execCommand(command);
        inStream = sess.getStdout();
        buf = new SimpleBuffer(LENGTH_BUFFER, inStream);
        outStream = sess.getStdin();
    }

    /**
     * Pushes the current cfg columns, rows and pixel size to the open session; requestShell or
     * execCommand must come first.
     */
    public void sendSize() throws Exception {
        sess.resizePTY(cfg.cols, cfg.rows, cfg.width, cfg.height);
    }

    /**
     * Fills and returns the same buffer object on every call. Returns null before a session exists
     * or after disconnect has cleared the stream.
     */
    public BufferInterface receive() throws IOException {
        if (inStream != null) {

            buf.read();
            return buf;
        }
        return null;
    }

    /**
     * Only the first call after a successful connect runs the full teardown, because it clears
     * connected before anything else. The listener is told first and given a short pause. Stream
     * close errors are swallowed so the session and transport still get closed.
     */
    public void disconnect() {

        if (connected) {
            connected = false;

            if (this.listener != null) {
                this.listener.onClose();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
            }

            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Throwable e) {

            }

            if (sess != null) {
                sess.close();
                sess = null;
            }
            // The SFTP client is closed only while it still reports connected; otherwise the field
            // keeps its reference.
            if (sftp != null && SFTPv3Extension.isConnected(sftp)) {
                sftp.close();
                sftp = null;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } else if (conn != null) {
            // A login that failed leaves the transport open
            conn.close();
            conn = null;
        }

    }

    /**
     * Drops data silently before connect succeeds and after disconnect. Writes go straight to the
     * session stdin, so a shell or command must already be started.
     */
    public void send(byte[] data, int offset, int len) throws IOException {
        if (!connected) {
            return;
        }
        outStream.write(data, offset, len);
    }

    /**
     * Inner class so it can close the outer connection when the callback cannot answer.
     */
    class InteractiveLogic implements InteractiveCallback {

        private AuthCallbackInterface authCallback;

        public InteractiveLogic(AuthCallbackInterface authCallback) {
            this.authCallback = authCallback;
        }

        /**
         * A challenge with zero prompts is answered with an empty array and the callback is not
         * asked. If the callback returns null or a number of answers other than numPrompts, the
         * transport is closed and that result is still handed back to the library.
         */
        @Override
        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws IOException {
            String[] responses = null;
            if (numPrompts == 0) {
                responses = new String[] {};
            } else {
                responses = authCallback.onAuth(KEYBOARD_INTERACTIVE, name, instruction, prompt, echo);

                if (responses == null || responses.length != numPrompts) {
                    logger.severe("keyboard interactive login failed, terminateing the connection");
                    conn.close();
                }
            }

            return responses;
        }
    }

    /**
     * Creates the SFTP channel on demand over the authenticated connection, and creates it again
     * when the previous one no longer reports connected. A creation failure is logged and the old
     * value, possibly null, is returned. Before login nothing is created and whatever sftp holds
     * is returned.
     */
    public SFTPv3Client getSFTPClientInstance() {

        if (connected) {
            if (sftp == null || !SFTPv3Extension.isConnected(sftp)) {
                try {
                    sftp = new SFTPv3Client(conn);
                } catch (Throwable tr) {
                    logger.log(Level.SEVERE, tr.getMessage(), tr);
                }
            }
        }
        return sftp;
    }

    /**
     * Sends an SSH ignore message as a keep-alive; does nothing when not logged in.
     */
    public void ping() throws IOException {
        if (connected) {
            conn.sendIgnorePacket();
        }
    }

    /**
     * Hands the raw session streams to the plugin manager when it implements Filterable and
     * returns true. Returns false and leaves the streams untouched otherwise.
     */
    public boolean runFilterPlugin(SessionInformation sessionInfo) throws IOException {
        ManagerInterface mgr = Config.getInstance().getPluginManager();
        if (mgr != null && mgr instanceof Filterable) {
            ((Filterable) mgr).pipe(inStream, outStream, sessionInfo);
            return true;
        }
        return false;
    }

    /**
     * Maps the library's numeric debug levels onto java.util.logging: up to 3 becomes SEVERE, 4 to
     * 6 WARNING, 7 to 20 INFO, and anything higher is logged at FINE only when FINE is enabled.
     * Example: level 5 logs as WARNING, while level 50 is dropped unless FINE is loggable.
     */
    @Override
    public void log(int level, String tag, String message) {

        if (level <= 3) {
            logger.logp(Level.SEVERE, tag, null, message);
        } else if (level <= 6) {
            logger.logp(Level.WARNING, tag, null, message);
        } else if (level <= 20) {
            logger.logp(Level.INFO, tag, null, message);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, tag, null, message);
        }
    }
}
