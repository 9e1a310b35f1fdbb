package com.privitra.websocket.ssh;

import com.privitra.AbstractFileTransfer;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.SSHHandler;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thread of one SSH session: connects through SSHWrapper, logs in (asking the client for
 * passwords and answers with "5D" + prompt, three tries at most), starts the shell or the remote
 * command and carries its output to the client until either side ends. It also takes the client's
 * keystrokes, resizes and SFTP file frames.
 */
public class SSHRunner extends Thread implements Runner, ChannelListener, AuthCallbackInterface {
	private static final Logger logger = Logger.getLogger(SSHRunner.class.getName());
	/** Prompts asked after the first login try fails. */
	private static final int MAX_PROMPTS = 2;
	private static final long ANSWER_TIMEOUT_MS = 120000;

	private final SSHDataProcessor processor;
	private final SSHConfig cfg;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private volatile SSHWrapper ssh;
	private volatile boolean exited, shell;
	private SFTPFileManager files;
	private String sessionId;
	private String tag;
	private int prompts;

	public SSHRunner(SSHDataProcessor processor, SSHConfig cfg) {
		this.processor = processor;
		this.cfg = cfg;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		setName("SSH-" + sessionId);
	}

	/** A tag of the session for the log. */
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void run() {
		SSHHandler handler = processor.getHandler();
		try {
			ssh = new SSHWrapper(this, cfg);
			if (!ssh.connect(this, false)) {
				logger.warning("SSH login failed: " + cfg.username + "@" + cfg.server + " @" + sessionId + " " + tag);
				handler.showMessage(new Message(2, Information.ERROR_AUTHENTICATION, "Access denied"));
				return;
			}
			handler.onLoggedin();
			if (cfg.remoteCommand != null && !cfg.remoteCommand.isEmpty()) {
				ssh.execCommand(cfg.remoteCommand, cfg.envVars);
			} else {
				ssh.requestShell(cfg.envVars);
			}
			shell = true;
			Sessions.isReady(sessionId, handler);
			if (!ssh.runFilterPlugin(handler)) {
				BufferInterface buf;
				while (!exited && (buf = ssh.receive()) != null && buf.getLength() >= 0) {
					processor.output(buf.getData(), 0, buf.getLength());
				}
			}
		} catch (Exception e) {
			if (!exited) {
				logger.log(Level.WARNING, "SSH session " + sessionId + " ended: " + e.getMessage(), e);
				try {
					handler.showMessage(new Message(2, Information.ERROR_GENERAL, String.valueOf(e.getMessage())));
				} catch (IOException e1) {
					logger.log(Level.FINE, e1.getMessage(), e1);
				}
			}
		} finally {
			handler.exit();
		}
	}

	/**
	 * Sends each prompt to the client and waits for its answer (command 93); null when the
	 * prompts are used up, the client gives no answer in time or the session ends.
	 */
	@Override
	public String[] onAuth(String method, String name, String instruction, String[] prompts, boolean[] echo) throws IOException {
		if (++this.prompts > MAX_PROMPTS) {
			return null;
		}
		String[] replies = new String[prompts.length];
		for (int i = 0; i < prompts.length; i++) {
			processor.getHandler().out.send("5D" + prompts[i]);
			try {
				for (long waited = 0; replies[i] == null; waited += 1000) {
					if (exited || waited >= ANSWER_TIMEOUT_MS) {
						return null;
					}
					replies[i] = answers.poll(1, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				return null;
			}
		}
		return replies;
	}

	public void addAnswer(String answer) {
		answers.offer(answer);
	}

	/**
	 * Keystrokes to the server (and into the recording); dropped until the shell runs.
	 */
	public void sendResponse(byte[] data, int offset, int length) throws IOException {
		SSHWrapper s = ssh;
		if (s != null && shell) {
			processor.input(data, offset, length);
			s.send(data, offset, length);
		}
	}

	/**
	 * A new terminal size: cols, rows, width and height.
	 */
	public void sendReSize(String[] size, SSHHandler handler) {
		cfg.cols = NumberUtil.parseInt(size[0]);
		cfg.rows = NumberUtil.parseInt(size[1]);
		cfg.width = NumberUtil.parseInt(size[2]);
		cfg.height = NumberUtil.parseInt(size[3]);
		try {
			if (ssh != null) {
				ssh.sendSize();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Resize of " + handler.getSessionId() + " failed", e);
		}
	}

	/**
	 * Handing the control on needs joined sessions, which an SSH session has none of.
	 */
	public void giveControl(int numericId, boolean notify) {
		logger.info("Session " + sessionId + " has no joined session " + numericId + " to give the control to");
	}

	/**
	 * A binary file frame (58) for the SFTP file manager; refused without enableSFTP.
	 */
	public void addFile(byte[] data) throws IOException {
		AbstractFileTransfer f = getFileManager();
		if (f == null) {
			processor.showMessge(Information.ERROR_ACCESS_RIGHT, "SFTP is not available");
			return;
		}
		f.add(data);
	}

	public void getSFTPFileStream(OutputStream out, String path) {
		SFTPFileManager f = getFileManager();
		if (f != null) {
			f.getFileStream(out, path);
		}
	}

	public long getSFTPFileSize(String path) {
		SFTPFileManager f = getFileManager();
		return f == null ? -1 : f.getFileSize(path);
	}

	/**
	 * The SFTP file manager rooted at the user's home folder, opened on first use.
	 */
	private synchronized SFTPFileManager getFileManager() {
		if (!cfg.enableSFTP || ssh == null || exited) {
			return null;
		}
		if (files == null || !files.isConnected()) {
			if (ssh.getSFTPClientInstance() == null) {
				return null;
			}
			files = new SFTPFileManager(Paths.get(cfg.getHomeDir()), processor, false, processor.getHandler(), ssh.getSFTPClientInstance());
		}
		return files;
	}

	@Override
	public void exit() {
		exited = true;
		synchronized (this) {
			if (files != null) {
				files.exit();
			}
		}
		if (ssh != null) {
			ssh.disconnect();
		}
		processor.stopRecording();
	}

	@Override
	public void onClose() {
		logger.fine("SSH channel of " + sessionId + " closed");
	}
}
