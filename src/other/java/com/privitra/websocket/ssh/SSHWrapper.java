/*
 * Wraps an SSH2 connection to run an interactive terminal shell and, on request, an SFTP client.
 * The constructor opens the transport and records the server's identification string; connect must
 * then authenticate, trying a key file first and then keyboard-interactive and password in the
 * caller's chosen order, prompting through the callback. ShellRequest then opens a PTY session
 * whose output is read through receive and whose input is fed by send. The connected flag, set
 * only by a successful connect and cleared by disconnect, gates send, SFTP creation and ignore
 * packets, and a channel close reaches disconnect through onClose.
 */
package com.privitra.websocket.ssh;

import com.privitra.tools.SimpleBuffer;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHWrapper implements ChannelListener {
    public static final String KEYBOARD_INTERACTIVE = "keyboard-interactive";
    private Connection conn;
    private Session sess;
    private InputStream inStream;
    private SimpleBuffer buf;
    private SSHConfig cfg;
    private OutputStream outStream;
    private volatile boolean connected;
    /**
     * Used both as the session window size and as the capacity of the read buffer.
     */
    final private static int LENGTH_BUFFER = 4096;
    private SFTPv3Client sftp = null;
    private ChannelListener listener;
    final private static Logger logger = Logger.getLogger(SSHWrapper.class.getName());

    public SSHWrapper(ChannelListener listener, SSHConfig cfg) throws IOException {
        this.listener = listener;
        this.cfg = cfg;
        // Static field, so the client identification "SparkSSH1.1" applies to every Connection
        // created afterwards in the process.
        Connection.identification = "SparkSSH" + 1 + "." + 1;
        conn = new Connection(cfg.server, cfg.port);
        // Performs only the transport handshake; no user is authenticated yet.
        ConnectionInfo ci = conn.connect();
        this.cfg.serverInfo = ci.serverInfo;
    }

    /**
     * Return true if successful
     */
    private boolean authPassword(AuthCallbackInterface authCallback) throws IOException {
        String[] pwd = null;
        // An empty configured password counts as absent, so the user is prompted instead.
        if (cfg.pwd != null && cfg.pwd.length() > 0) {
            pwd = new String[1];
            pwd[0] = cfg.pwd;
        }
        String[] prompt = new String[]{"Password: "};
        boolean[] echo = new boolean[]{false};

        boolean isAuthenticated = false;
        // Loops until the server accepts or the callback cancels; a configured password is tried
        // once, because pwd is reset after each attempt. For example, a wrong cfg.pwd fails, and
        // the next pass prompts the user.
        while (isAuthenticated == false) {
            // pwd!=null means cfg.pwd is set, we use it
            if (pwd == null) {
                pwd = authCallback.onAuth("password", null, null, prompt, echo);
            }
            // pwd==null means user hit Cancel button
            if (pwd == null) {
                return false;
            }
            isAuthenticated = conn.authenticateWithPassword(cfg.username, pwd[0]);
            pwd = null;
        }

        return isAuthenticated;
    }

    /**
     * Builds a fresh InteractiveLogic per attempt; the loop exits only on success or when an
     * exception propagates.
     */
    private boolean authKeybaordInteractive(AuthCallbackInterface authCallback) throws IOException {
        InteractiveLogic il = null;
        boolean isAuthenticated = false;
        while (!isAuthenticated) {
            il = new InteractiveLogic(authCallback);
            isAuthenticated = conn.authenticateWithKeyboardInteractive(cfg.username, il);
        }
        return isAuthenticated;
    }

    /**
     * connect use public key, keyboard-interactive or password auth according to
     * settings in cfg. Return true if successful.
     */
    public boolean connect(AuthCallbackInterface authCallback, boolean useKeyboardFirst) throws IOException {

        boolean isAuthenticated = false;
        //User may give publickey+keyboard-interactive+password
        // log available auth methods
        String[] array_initial = conn.getRemainingAuthMethods(cfg.username);
        logger.info("Avaialble auth methods on " + cfg.server + ": " + String.join(",", array_initial));

        // Key authentication is attempted only when a key file is configured; a missing file or
        // unsupported method is logged and falls through to the other methods.
        if (cfg.keyfile != null) {
            if (conn.isAuthMethodAvailable(cfg.username, "publickey")) {
                File keyFile = new File(cfg.keyfile);
                if (keyFile.exists()) {
                    isAuthenticated = conn.authenticateWithPublicKey(cfg.username, keyFile, cfg.keyfilePwd);
                } else {
                    logger.warning("keyFile not found:" + cfg.keyfile + ", wil try other auth methods.");
                }
            } else {
                logger.warning("publickey auth is not available on SSH server: " + cfg.server);
            }
        }
        if (isAuthenticated == true) {
            this.connected = true;
            return true;
        }

        // Each method is tried at most once here, and only if the server still offers it for this
        // user.
        if (useKeyboardFirst) {
            //keyboard-interactive first
            if (conn.isAuthMethodAvailable(cfg.username, KEYBOARD_INTERACTIVE)) {
                isAuthenticated = authKeybaordInteractive(authCallback);
            } // if
            if (isAuthenticated == true) {
                this.connected = true;
                return true;
            }

            //password next.
            if (conn.isAuthMethodAvailable(cfg.username, "password")) {
                isAuthenticated = authPassword(authCallback);
            } // if
        } else { //password first
            if (conn.isAuthMethodAvailable(cfg.username, "password")) {
                isAuthenticated = authPassword(authCallback);
            } // if
            if (isAuthenticated == true) {
                this.connected = true;
                return true;
            }

            //keyboard-interactive next.
            if (conn.isAuthMethodAvailable(cfg.username, KEYBOARD_INTERACTIVE)) {
                isAuthenticated = authKeybaordInteractive(authCallback);
            } // if
        }

        // The result is that of the last method attempted, or false if none was available.
        if (isAuthenticated == true) {
            this.connected = true;
        }
        return isAuthenticated;
    }

    public void ShellRequest() throws Exception {
        sess = conn.openSession(LENGTH_BUFFER);
        // Registers this wrapper so a channel close reaches onClose and tears the whole connection
        // down.
        sess.getSessionChannel().setListener(this);
        sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, null);
        sess.startShell();
        inStream = sess.getStdout();
        // The buffer wraps stdout; receive reuses its data array on every call.
        buf = new SimpleBuffer(LENGTH_BUFFER, inStream);
        outStream = sess.getStdin();
    }

    /**
     * Requires ShellRequest first, since sess is null until then.
     */
    public void sendSize() throws Exception {
        // set cols and rows of term
        sess.requestWindowChange(cfg.cols, cfg.rows, cfg.width, cfg.height);
    }

    public SimpleBuffer receive() throws IOException {
        if (inStream != null) {
            // Blocks until data arrives; a return of -1 at end of stream is stored as the length,
            // and the same buffer object is overwritten by the next call.
            buf.length = inStream.read(buf.data);
        } else {
            return null;

        }

        return buf;
    }

    /**
     * Notifies the outer listener first, pauses briefly, then closes the stream, session, SFTP
     * client and connection; each field is nulled so a repeated call skips what is already closed.
     */
    synchronized public void disconnect() {
        connected = false;
        if (listener != null) {
            listener.onClose();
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
        } catch (Throwable t) {
        }
        if (sess != null) {
            sess.close();
            sess = null;
        }
        if (sftp != null && sftp.isConnected()) {
            sftp.close();
            sftp = null;
        }
        if (conn != null) {
            conn.close();
            conn = null;
        }

    }

    public void send(byte[] b, int start, int len) throws Exception {
        // Writes are silently dropped once disconnected.
        if (this.connected) {
            outStream.write(b, start, len);
        }
    }

    @Override
    public void onClose() {
        this.disconnect();

    }

    /**
     * Answers keyboard-interactive challenges through the callback and can close the outer
     * connection.
     */
    class InteractiveLogic implements InteractiveCallback {
        private AuthCallbackInterface authCallback;

        public InteractiveLogic(AuthCallbackInterface authCallback) {
            this.authCallback = authCallback;
        }

        @Override
        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo)
                throws IOException {
            // A challenge with no prompts is answered with an empty array without consulting the
            // callback.
            if (numPrompts == 0) {
                String[] reponses = new String[0];
                return reponses;
            }
            String[] responses = authCallback.onAuth(KEYBOARD_INTERACTIVE, name, instruction, prompt, echo);

            //null means user clicks cancel on password input box. Terminate the session.
            if (responses == null || responses.length != numPrompts) {
                logger.severe("keyboard interactive login failed, terminateing the connection");
                conn.close();
            }
            return responses;
        }
    }

    public SFTPv3Client getSFTPClientInstance() {
        // A still-connected client is reused; on failure the error is logged and the previous
        // value, possibly null, is returned.
        if (connected && (sftp == null || !sftp.isConnected())) {
            try {
                sftp = new SFTPv3Client(conn);
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return sftp;
    }

    public void sendIgnorePacket() throws IOException {
        // Sends an SSH ignore message, which the server discards, only while connected.
        if (connected) {
            conn.sendIgnorePacket();
        }
    }
}
