/*
 * Holds optional SSH overrides for one connection and applies them onto an SSHConfig. assignConfig
 * copies a field only when it is set, so unset values leave the config's own values in place.
 * clone builds a new SshOption and copies the fields one by one.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.ssh.CommandList;
import com.privitra.websocket.ssh.SSHConfig;

public class SshOption implements Cloneable {

	public Integer port;
	public String username;
	public String password;
	public Integer fontSize;
	public Boolean mapClipboard;
	public Integer sessionRecord;
	public String keyfile;
	public String keyfilePwd;
	public String terminalType;
	/**
	 * Number of port checks to try, applied as config.portCheckTimes.
	 */
	public Integer portCheckTimes;		//for port check
	public Integer portCheckInterval;	//for port check
	public Boolean enableSFTP;
	public String cmdList;
	/**
	 * Primitive int that defaults to 0; assignConfig does not read it, and neither does it read
	 * mapClipboard.
	 */
	public int maxTransferSize;
	public String remoteCommand ;
	
	public SshOption() {}
	public void assignConfig(SSHConfig config)
	{
		if(port != null)
			config.port = port;
		// An empty password is treated like null, so a blank entry cannot overwrite the config's
		// password.
		if(password!=null && !password.equals(""))
			config.pwd = password;
		if(username != null)
			config.username = username;
		if(fontSize != null)
			config.fontSize = fontSize;
		if(sessionRecord != null)
			config.sessionRecord= sessionRecord;
		if(keyfile != null)
		{
			// keyfilePwd is copied whenever keyfile is set, even when keyfilePwd is null.
			config.keyfile = keyfile;
			config.keyfilePwd = keyfilePwd;
		}
		if(terminalType != null)
			config.terminalType = terminalType;
		if(portCheckInterval != null)
			config.portCheckInterval = portCheckInterval;
		if(portCheckTimes != null)
			config.portCheckTimes = portCheckTimes;
		if(enableSFTP != null)
			config.enableSFTP = enableSFTP;
		if(cmdList != null)
			config.cmdList = new CommandList(cmdList);
		if(remoteCommand != null)
			config.remoteCommand = remoteCommand;
	}
	@Override
	public Object clone() {
		// Fields are assigned, not deep-copied; they are Strings and boxed values.
		SshOption clonedOption = new SshOption();
		clonedOption.port = port;
		clonedOption.username = username;
		clonedOption.password = password;
		clonedOption.fontSize = fontSize;
		clonedOption.mapClipboard = mapClipboard;
		clonedOption.sessionRecord = sessionRecord;
		clonedOption.keyfile = keyfile;
		clonedOption.keyfilePwd = keyfilePwd;
		clonedOption.terminalType = terminalType;
		clonedOption.portCheckInterval = portCheckInterval;
		clonedOption.portCheckTimes = portCheckTimes;
		clonedOption.enableSFTP = enableSFTP;		
		clonedOption.cmdList = cmdList;
		clonedOption.remoteCommand = remoteCommand;
		return clonedOption;
	}
}
