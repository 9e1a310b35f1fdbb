/*
 * Holds server redirection data in public mutable fields; RdpConnection's RDSTLS handshake sends
 * its guid, user, domain and passwordBlob and then drops the config's reference to it.
 */
package com.privitra;

public   class RedirectInfo
{
	public  int flags;
	public  int sessionId;
	public  String targetNetAddress;
	public  byte[] loadbalanceInfo;
	public  String redirectHost;
	public  String redirectUser; 
	public  byte[] passwordBlob;
	public  byte[] guid;
	public  boolean pwdEncrypted;
	public  String user;
	public  String password;
	public  String domain;
	public  byte[] tsvUrl;
	public  boolean dontStoreUserName;
	public  byte[] extraBlob;
	
	@Override
	public String toString()
	{
		// Shows the password only as *** or null, leaves passwordBlob out, and prints an absent
		// tsvUrl or loadbalanceInfo as empty text.
		return "Redreict info, flags:"+flags+" sessionId:"+sessionId+" targetNetAddress:"+targetNetAddress
				+" pwdEncrypted:"+pwdEncrypted+" user:"+user+" pwd:"+(password == null ? null : "***")+" domain:"+domain+" tsvUrl:"+(tsvUrl == null? "":new String(tsvUrl))
				+" dontStoreUserName:"+dontStoreUserName+" loadbalanceInfo:"+(loadbalanceInfo == null? "":new String(loadbalanceInfo));
	}

}
