/*
 * Gives an RDP session a data processor that discards everything: each overridden callback has an
 * empty body or returns null or false. The static getCachableInstance builds a session around it.
 * When the config is an RdpConfig, it installs a fresh instance as the config's dataProcessor,
 * builds an RdpSessionRunner from that config, tags the runner with the cache id and starts it.
 * Any other config yields null.
 */
package com.privitra.websocket.rdp;

import com.privitra.AudioFormat;
import com.privitra.AudioChannel;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.MonitorDataHandler;
import com.privitra.RdpSessionRunner;
import com.privitra.CapabilityInfo;
import com.privitra.ClipboardContent;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

public class CacheProcessor extends MonitorDataHandler{

	public CacheProcessor() {
		super(null);
	}

	@Override
	public void processSlowPath(DataView data) throws IOException {

	}

	@Override
	public void isReadyToSend(int last) throws IOException {

	}

	@Override
	public void processFastPath(DataView data, int updatecode, int size) throws IOException {

	}

	@Override
	public void showMessge(int messageId, String message) throws IOException {

	}

	@Override
	public void send(String msg) throws IOException {

	}

	@Override
	public void processCopy(ClipboardContent clipboardContent, int size)
			{

	}

	@Override
	public void setAudiFormat(AudioFormat audioFormat) throws IOException {

	}

	@Override
	public void writeAudioData(AudioChannel audioChannel, byte[] buf,
			int offset, int size) throws IOException {

	}

	@Override
	public void closeAudio() throws IOException {

	}

	@Override
	public void setVolume(int left, int right) throws IOException {

	}

	@Override
	public void reqClipboardData(String format, int id) throws IOException {

	}

	@Override
	public List<SessionInformation> getChildren() {
		// Returns null, not an empty list, so callers that iterate the children must check for
		// null first.
		return null;
	}

	@Override
	public boolean isShadowing() {
		return false;
	}

	@Override
	public void processChannel(DataView data, String channelName)
			throws IOException {

	}

	@Override
	public void onCapabilityChange(int index, CapabilityInfo info, int size)
			throws IOException {

	}

	@Override
	public void requireCredential(String server, String domain,
			String errorMsg) {

	}

	/**
	 * Returns an already started runner for RDP configs, or null when the config is not an
	 * RdpConfig.
	 */
	public static Runner getCachableInstance(SessionConfig config, String cacheId)
	{
		if(config instanceof RdpConfig)
		{
			RdpConfig rdpConfig = (RdpConfig)config;
			CacheProcessor cacheProcessor = new CacheProcessor();
			// Set on the config before the runner is built from it, so the runner receives this
			// do-nothing processor.
			rdpConfig.dataProcessor = cacheProcessor;
			RdpSessionRunner rdpRunner = new RdpSessionRunner(rdpConfig);
			rdpRunner.cacheId = cacheId;
			// Started here, so the caller gets a running session and must not start it again.
			rdpRunner.start();
			return rdpRunner;
		}
		
		return null;
	}

	@Override
	public void processMouseInput(int posX, int posY, int flags, RdpHandler handler) {
		
	}

	@Override
	public synchronized void addChild(RdpHandler rdpHandler) {
		
	}

	@Override
	public synchronized void removeChild(RdpHandler rdpHandler) {
		
	}

}
