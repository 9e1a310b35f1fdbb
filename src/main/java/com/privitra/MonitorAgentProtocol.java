/*
 * Forwards each received data frame to the MonitorDataHandler given at construction and identifies
 * itself as MONITORAGENT; with a null handler frames are dropped.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * 处理监控代理二进制数据
 *
 */
public final class MonitorAgentProtocol extends ProtocolBase {
	
	private MonitorDataHandler monitorHandler;
    
    public MonitorAgentProtocol(MonitorDataHandler monitorHandler) {
    	super();
    	this.monitorHandler = monitorHandler;
    }
    
    @Override
    public final String getAgentName() {
    	return "MONITORAGENT";
    }
    
    /**
     * 
     * <p>
     * 	处理数据帧，交给监控数据处理器处理
     */
    @Override
    public final void handleData(DataView ds) throws IOException, CryptoException {
    	
    	// Exceptions from the handler propagate to the caller of handleData.
    	if(monitorHandler != null) monitorHandler.processMonitorAgentData(ds);

    }
    
}
