package com.privitra.websocket.ssh;

import com.privitra.gateway.SessionConfig;

public class SSHConfig extends SessionConfig {
	/**
	 * user password
	 */
	public String pwd;

	/**
	 * The number of columns on the terminal
	 */
	public int cols;

	/**
	 * The number of rows on the terminal
	 */
	public int rows;

	/**
	 * Width of each character
	 */
	public int charWidth;

	/**
	 * Height of each character
	 */
	public int charHeight;

	/**
	 * The font size of terminal
	 */
	public int fontSize = 13;

	/**
	 * The private key file.
	 */
	public String keyfile;
	
	/**
	 * The password of the private key.
	 */
	public String keyfilePwd;
	
	/**
	 * The terminal type.
	 */
	public String terminalType = "vt100";

	/**
	 * The ssh server infomation(e.g. SSH-2.0-OpenSSH_7.2)
	 */
	public String serverInfo;
	
	/**
	 * Turn on or turn off sftp function
	 */
	public boolean enableSFTP = true;
	
	/**
	 * Maximum size of sftp packet
	 */
	public int maxTransferSize = 32 * 1024 * 4;
	
	/**
	 * Command list of the session
	 */
	public CommandList cmdList;

	public SSHConfig() {
		port = 22; // set default ssh port;
	}
	
	public String remoteCommand;
	public String envVars;

	/**
	 * The order is cols, rows, width, height. Width and height come from the parent config.
	 */
	public int[] getPtySize()
	{
		int[] ptyInfo = new int[4];
		
		ptyInfo[0] = cols;
		ptyInfo[1] = rows;
		ptyInfo[2] = width;
		ptyInfo[3] = height;
		
		return ptyInfo;
	}
	
	/**
	 * Every field is a number, so nothing needs JSON escaping.
	 */
	public String toJson()
	{
		StringBuilder info = new StringBuilder();
		
		info.append("{");
		
		info.append("\"fontSize\":");
		info.append(fontSize);
		
		info.append(",\"cols\":");
		info.append(cols);
		
		info.append(",\"rows\":");
		info.append(rows);

		info.append(",\"width\":");
		info.append(width);

		info.append(",\"height\":");
		info.append(height);
		
		info.append(",\"charWidth\":");
		info.append(charWidth);
		
		info.append(",\"charHeight\":");
		info.append(charHeight);
		
		
		info.append("}");
		
		return info.toString();
	}

	/**
	 * Reads the text between "SSH-" and the next '-', searching from index 5 so the first dash is
	 * skipped. "SSH-2.0-OpenSSH_7.2" gives 2.0, and "SSH-1.99-x" gives 1.99. Input that is
	 * missing, shorter than 6 characters or not a number gives 2.0.
	 */
	public double getServerVersion()
	{
		if (this.serverInfo == null || this.serverInfo.length() < 6)
			return 2.0;
		
		int index;
		if ((index = this.serverInfo.indexOf('-', 5)) == -1)
			index = this.serverInfo.length();
		
		String ver = serverInfo.substring(4, index);
		try
		{
			return Double.parseDouble(ver);
		} catch (NumberFormatException e) 
		{
			return 2.0;
		}
	}
	
	/**
	 * The home path is built from the user name alone, without asking the server. A null user
	 * returns def, "root" returns "/root/", and any other user returns "/home/<user>/". Every
	 * result except def ends with '/'.
	 */
	public String getHomeDir(String def)
	{
		if (username == null)
			return def;
		
		if ("root".equals(username))
			return "/root/";
		
		return new StringBuilder().append("/home/").append(username).append("/").toString();
	}
	
	public String getHomeDir()
	{
		return getHomeDir("/");
	}
}
