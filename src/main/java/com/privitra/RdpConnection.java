/*
 * Drives the connection layer of a remote desktop client over a CredSspAuthenticator transport.
 * sendConnectionRequest sends a TPKT-framed X.224 request with a routing cookie and the requested
 * protocols. receiveConnectionConfirm reads the server's choice and, depending on it, starts TLS,
 * runs CredSSP authentication or runs the RDSTLS exchange using the config's redirect data.
 * Afterwards, send frames views built by createOutputView, and receive reads PDUs while running is
 * true, passing fast-path ones to dataHandler. receiveBuffer is shared by the handshake and
 * receive.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.rdp.RemoteGuardCallbackOperation;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpConnection  implements DataListener  {
       
	 public CredSspAuthenticator transport;
	 /**
	  * Must be set before receive meets a fast-path PDU, since those are handed straight to it.
	  */
	 public ForwardDvcChannel dataHandler;
	 /**
	  * receive keeps reading only while this is true; volatile makes a change from another thread
	  * visible to the loop.
	  */
	 public volatile boolean running = false;
	 /**
	  * Reset to each PDU's length before reading; receive returns this same object, so its
	  * contents only last until the next read.
	  */
	 public DataView receiveBuffer = new DataView(4096);
	 public RdpConfig config;
	 public static final Logger logger = Logger.getLogger(RdpConnection.class.getName());
	 
	 public RdpConnection(RdpConfig config, DataSender listener){
		 this.config = config;
		 // The transport is created here; when useMessageAnalyzer is set, TLS is limited to the
		 // single cipher suite named below.
		 transport = new CredSspAuthenticator(config.randomIP, listener,  config.gatewaySessionId);
         if( config.useMessageAnalyzer ){
        	 transport.cipherSuites = new String[]{"TLS_RSA_WITH_AES_128_CBC_SHA"};
         }
         
	 }
	 
/**
 * True for protocol values 2 and 8, the same values for which receiveConnectionConfirm runs
 * CredSSP authentication after TLS.
 */
public static boolean isNlaProtocol(int selectedProtocol){
		
		return (selectedProtocol == 8||selectedProtocol == 2);

}

public static DataView createOutputView( int size) {
	
	// Reserves 7 bytes at the front for send to fill, a TPKT header followed by 3 X.224 bytes;
	// callers write their payload from position 7.
	DataView message = new DataView(size+7); //7 is tpktSize
	message.skipPosition(7);
	
	return message;
	
}

/** Send as x224 message 
*     @param message [DataView]
**/
public final synchronized void  send( DataView message) throws IOException{
	
     // Requires a view from createOutputView: it takes the current end as the total length,
     // rewinds to 0 and fills the reserved 7 bytes. The method is synchronized, so concurrent
     // calls reach the transport one at a time.
     int end = message.getEnd();
     message.setPosition(0);
     TpktFramer.writeHeader(message, end);
     
      message.setByte( 0x02); // # Class 0
      message.setByte( 0xf0);
      //Connection layer signals end of message with EOT
      message.setByte( 0x80);
     transport.sendView(message);
    
}

/**
* Reads the X.224 connection confirm and sets up the negotiated security protocol.
* Returns 0 on success, 2 when TLS could not be set up, or the server's negotiation failure code.
*/
public final int receiveConnectionConfirm() throws IOException, ChannelException, CryptoException, RdpAuthException{
	int status = 0;	
	byte[] buffer = new byte[4];
	// The first 4 bytes are the TPKT header: version 3 and a big-endian total length at offset 2;
	// a length of 19 leaves 15 bytes after the header.
	transport.readFully(buffer);
	if(buffer[0] != 3){
		throw new ChannelException("Invalid TPKT Header, version="+ buffer[0] );
 	}
    
	 int length = DataUtil.getBigEndian16(buffer,2) - 4;

    transport.readByte(); //0x02
    if( (transport.readByte() &0xFF) != 0xD0){
   	 throw new ChannelException("invalid X.224 Connection Confirm PDU");	
    }
    // Five more X.224 bytes are read without being examined. With the two bytes before them, 7 are
    // subtracted, so a total of 19 leaves 8 negotiation bytes.
    byte[] tempBuf = new byte[5];
    transport.readFully(tempBuf);
    length -= 7;
    
    if(length>0){
         byte[] rdp_neg = new byte[length];
         transport.readFully(rdp_neg);
         // Byte 0 is the negotiation type. Type 2 carries server flags in byte 1 and the selected
         // protocol as a 32-bit little-endian value at offset 4. Type 3 returns the 32-bit failure
         // code at offset 4, which getProtocolFailureReason turns into text. Other types are
         // ignored.
         switch (rdp_neg[0]){
            case 2: //negotiation response
                config.serverCapability.extendedClientDataSupported = (rdp_neg[1]&0x01) != 0 ; /* EXTENDED_CLIENT_DATA_SUPPORTED */
                config.serverCapability.dynvcGfxSupported = (rdp_neg[1]&0x02) != 0 ; /* DYNVC_GFX_PROTOCOL_SUPPORTED */
                config.serverCapability.restrictedAdminModeSupported = (rdp_neg[1]&0x8) != 0 ; /* RESTRICTED_ADMIN_MODE_SUPPORTED */
                config.serverCapability.authModeSupported = (rdp_neg[1]&0x10) != 0 ; /* AUTHENTICATION_MODE_SUPPORTED */

                config.selectedProtocol = (int) DataUtil.getLittleEndian32(rdp_neg,4);
                logger.info("server:"+config.server+" selectedProtocol="+config.selectedProtocol
                		+" restrictedAdminMode:"+config.serverCapability.restrictedAdminModeSupported +" authMode:"+ config.serverCapability.authModeSupported);
                
                // For Hyper-V targets no TLS or authentication is started here, so status stays 0.
                if(!config.isHyperV()){
                	if(config.selectedProtocol == 1 || config.selectedProtocol == 4){
                		// For protocol 1 or 4, a TLS failure returns 2 instead of throwing, unless
                		// trustCertOnly is set, in which case the error propagates.
                		try{
                			 connectSSL();
                			 status = 1;
                		}catch( Throwable e){
                			if( config.trustCertOnly)
                				throw e; 
                			else
                				return 2;
                		}
                		
                		if(config.selectedProtocol == 4){
                			 //RDSTLS protocol
                			rds_tls_handshake();
                		}

                	}else if(config.selectedProtocol == 2 || config.selectedProtocol == 8){
                		// Values 2 and 8 start TLS and then authenticate through the transport;
                		// here a TLS failure is thrown rather than turned into a return code.
                		connectSSL();
                		status = 1;
                        	transport.authenticate(config.realmKDC, config.domain, config.domainKDCs, config.username,
                        			     config.password, config.hostname, config.passwordIsPin,  config.remoteGuard,
                        			     config.enableTicketCache);
                	} 
                }
                break;
           case 3: //negotiation failure
        	   return (int) DataUtil.getLittleEndian32(rdp_neg,4);
         }
     }

    // status becomes 1 only once TLS has started. It stays 0 without negotiation data, on Hyper-V
    // or for any other protocol value, and that outcome is rejected when useCredSSP is 3.
    if (status == 0  && config.useCredSSP == 3) { // NLA is enforced
        throw new ChannelException("NLA is enforced.");
    } 

    return 0;
}

/**
 * Ensures the string ends with one NUL character: null and empty input give "\0", "alice" gives
 * "alice\0", and a string already ending in NUL is returned unchanged.
 */
private static String ensureNullTerminated( String s ) {
	
	if(s == null){
		return "\0";
	}
	
	if(s.length() == 0){
		return "\0";
	}
	
	if (s.charAt( s.length() - 1 ) != 0) {
		s += "\0"; 
    }

    return s;
}




private void rds_tls_handshake() throws  ChannelException, IOException, CryptoException {
	
	if(logger.isLoggable(Level.FINE)){
		logger.fine("RDSTLS handshake for "+config.server);
	}
	
	int ver, pt, dt;
	// The capabilities PDU is 8 bytes: version, PDU type and data type as 16-bit values, then the
	// supported versions; unexpected header values are only logged, not rejected.
	receiveBuffer.reset(8);
	
	transport.receiveView(receiveBuffer, 8);
	
	ver = receiveBuffer.getLittleEndian16();
	pt = receiveBuffer.getLittleEndian16();
	dt = receiveBuffer.getLittleEndian16();
	
	if(ver != 1 | pt != 1 | dt != 1){
		logger.severe("RDSTLS Cap, ver:" + ver +" pduType:"+ pt +" dataType:" + dt);
	}
	
	int supportedVersions = receiveBuffer.getLittleEndian16();
	
	if(logger.isLoggable(Level.FINE)){
	  logger.fine("RDSTLS Cap, supportedVersions:" + supportedVersions);
	}
	
	RedirectInfo ri = config.redirect;
	// The exchange needs redirect data from an earlier redirection; without it the handshake stops
	// with ChannelException.
	if( ri == null ){
		throw new ChannelException("RDSTLS Auth Req, redirect info is null");
	}
	
	if(logger.isLoggable(Level.FINE)){
		logger.fine("RDSTL Auth Req @"+config.server+" user:"+ri.user+" domain:"+ ri.domain+" guid:"+ Arrays.toString( ri.guid) 
		               +" passwordBlob length:"+ (ri.passwordBlob == null ? 0 : ri.passwordBlob.length));
	}
	
	byte[] guid = ri.guid;
	
	String username = ensureNullTerminated( ri.user);
	
	String domainUsername = ensureNullTerminated( ri.domain);
	
	byte[] cookie = ri.passwordBlob;
	
	int guid_len = guid.length;
	// String lengths count 2 bytes per character, including the added NUL.
	int username_len = ( username.length() << 1);
	int domain_len = ( domainUsername.length() << 1 );
	int cookie_len = cookie.length;
	
	// Seven 16-bit fields plus the four payloads. With a 16-byte guid, user "alice\0" (12 bytes),
	// domain "corp\0" (10 bytes) and a 100-byte cookie, this gives 14 + 16 + 12 + 10 + 100 = 152.
	int pdu_len =  2 + 2 + 2 + 2 + guid_len + 2 + username_len + 2 + domain_len + 2 + cookie_len;
	DataView s = new DataView(pdu_len);  //name,username,domainUsername,cookie
	
	s.setLittleEndian16( 1);
	s.setLittleEndian16( 2);
	s.setLittleEndian16( 1);
	s.setLittleEndian16( guid_len);
	s.setBytes( guid);
	s.setLittleEndian16( username_len);
	s.setUnicodeString(username);
	s.setLittleEndian16( domain_len);
	s.setUnicodeString(domainUsername);
	s.setLittleEndian16( cookie_len);
	s.setBytes(cookie);
s.markEnd();
	transport.sendView( s);
	// The redirect data is dropped once sent, so a later RDSTLS handshake on this config needs new
	// redirect data.
	config.redirect = null;
	
	
	//get resp
	receiveBuffer.reset(10);
	// The response is 10 bytes: the same three 16-bit header fields, then a 32-bit error code. A
	// code above zero ends the handshake with a ChannelException whose text comes from
	// getRdstlsLoginReason, and other values return normally.
	transport.receiveView(receiveBuffer,10);
	ver = receiveBuffer.getLittleEndian16();
	pt = receiveBuffer.getLittleEndian16();
	dt = receiveBuffer.getLittleEndian16();
	if(ver != 1 || pt != 4 || dt != 1){
	 	logger.severe("RDSTLS RESP, ver:" + ver +" pduType:"+ pt+" dataType:" + dt);
	}
	
	int errorCode = (int) receiveBuffer.getLittleEndian32();

	if(errorCode > 0)
		throw new ChannelException( getRdstlsLoginReason( errorCode) );
	
}

/**
 * Maps RDSTLS error codes to messages; an unlisted code gives a message that contains the number.
 */
private static String getRdstlsLoginReason( int e){
	String msg;
	switch(e){
 	    case 1326:
 	        msg = "Logon failure: unknown user name or bad password.";
 	        break;
	    case  1907:
 	        msg = "The user's password must be changed.";
 	        break;
 	    case  1331:
 	        msg = "Logon failure: account currently disabled.";
 	        break;
 	    case  1330:
 	        msg = "Logon failure: the specified account password has expired.";
 	        break;
 	    case  1328:
 	        msg = "Logon failure: account logon time restriction violation.";
 	        break;
 	    case  1909:
 	        msg = "The referenced account is currently locked out and may not be logged on to.";
 	        break;
	    case  5:
	        msg = "The user does not have a permission to access the server.";
	        break;
	    default:
	        msg = "Unkownn error code:"+e;
	        break;
	}
	
	return msg;
}

/**
 * Any Throwable from startTls is logged with its stack trace and rethrown as a ChannelException
 * that carries only its message.
 */
public final void connectSSL() throws ChannelException{
	if( logger.isLoggable(Level.FINE))
         logger.fine( "connectSSL");

     try {
         this.transport.startTls(config.trustCertOnly);
     } catch (Throwable ex) {
    	 logger.log(Level.SEVERE, ex.getMessage(), ex);
         throw new ChannelException(ex.getMessage());
     }
 
}

/**
 * Turns the failure code that receiveConnectionConfirm returns for a negotiation failure into
 * text; unlisted codes give "Unknown".
 */
public final static String getProtocolFailureReason( int failure) {
    String failureReason;
    switch( failure){
      case   1:
        failureReason = "The server requires that the client support Enhanced RDP Security with either TLS 1.0 or CredSSP. If only CredSSP was requested then the server only supports TLS.";
        break;
      case   2:
        failureReason = "The server is configured to only use Standard RDP Security mechanisms and does not support any External Security Protocols.";
        break;
      case   3:
        failureReason = "The server does not possess a valid authentication certificate and cannot initialize the External Security Protocol Provider.";
        break;
      case   4:
        failureReason = "The list of requested security protocols is not consistent with the current security protocol in effect. This error is only possible when the Direct Approach is used and an External Security Protocol is already being used.";
        break;
      case   5:
        failureReason = "The server requires that the client support Enhanced RDP Security with CredSSP.";
        break;
      default:
        failureReason = "Unknown";
     }
     return failureReason;
}

 /**
  * A configured routing token takes precedence and gets CR LF appended when it does not already
  * end with it, so 3 bytes become 5. Otherwise the server name, cut to 9 characters, forms a
  * cookie line: "fileserver01" gives "Cookie: mstshash=fileserve\r\n". With neither, null is
  * returned and the request carries no token.
  */
 private final byte[] buildRoutingToken(String server ){
   byte[] routingToken = config.routingToken;
   
   if( routingToken != null && routingToken.length != 0 ){
           int len =  routingToken.length ;
           //append CR LF when the token does not already end with it
           if (len < 2 || routingToken[len - 1] != 0x0a || routingToken[len - 2] != 0x0d) {
             byte[] ret = new byte[ len + 2];
             System.arraycopy( routingToken, 0, ret, 0, len);
                ret[ len] = 0x0d;
                ret[ len +1] = 0x0a;
                routingToken = ret;
           }
   }else if( server != null && server.length() > 0 ){
        if( server.length() > 9 ){
              server = server.substring(0,9);
        }
        
        routingToken = ("Cookie: mstshash="+server+"\r\n").getBytes();
   }

  return  routingToken;
}

public final  void sendConnectionRequest(String server,int selectedProtocol, boolean restrictedAdminMode) throws IOException, ChannelException{
	

	byte[] routingToken = buildRoutingToken(server);
	
	// the cookie contains the rdp username
    int cookieLen;
    if( routingToken == null)
    	cookieLen = 0;
    else
    	cookieLen = routingToken.length;
    // 11 covers the 4-byte TPKT header and 7 X.224 bytes, and 8 covers the negotiation request. A
    // 28-byte cookie gives 47, and the X.224 length byte is then 42, which excludes the TPKT
    // header and the length byte itself.
    int length = 11 + cookieLen + 8;
    DataView s = new DataView(length);
    
    TpktFramer.writeHeader(s, length);
	        
	  //x224
	  s.setByte( length - 5 );
	  s.setByte( 0xe0);
	        
	  s.setBigEndian16( 0);
	  s.setBigEndian16( 0);
	  s.setByte( 0);
	        
	  if( cookieLen > 0){
		  s.setBytes( routingToken);

		  if(logger.isLoggable(Level.FINE)){
	          logger.fine("Send connection request with token: "+ Arrays.toString( routingToken) );
		   }
	  }
	  //rdp_neg
	  s.setByte(1);//0x01
	  if(restrictedAdminMode)
		  s.setByte( 2);
	  else
	  s.setByte( 0);//0x00
	  s.setLittleEndian16( 8);//0x0800
	        
	  s.setLittleEndian32( selectedProtocol);
	  s.markEnd();
	  
	  logger.fine( "Send connection request, data "+Arrays.toString( s.getData() )  ); 
	        transport.sendView( s);
  
}
	   
	/**
	* Reads the next X.224 data PDU into the receive buffer. Fast-path PDUs that arrive first are passed to the data handler.
	*/
	public  final DataView receive() throws  IOException, ChannelException,CryptoException{
		byte[] buffer = new byte[2];
		// Each pass reads 2 bytes. A first byte other than 3 starts a fast-path PDU, which is
		// read, handed to dataHandler, and followed by another pass. A first byte of 3 starts a
		// TPKT PDU, which ends the loop.
		while (running) {
			transport.readFully(buffer);
		    
		    if(buffer[0] != 3){
		     	byte version = buffer[0];
		        int length = (buffer[1] & 0xFF);
		        // A set high bit in the second byte means a two-byte length: bytes 0x81 0x2C give
		        // 0x012C = 300, minus 3 header bytes, so 297. Without it, 0x40 gives 64 - 2 = 62.
		        boolean isCompress = (length & 0x80) != 0;
		        length &= ~0x80;
		        if (isCompress) {
		            length = (length << 8 | transport.readByte() & 0xFF) - 3;//3 header bytes
		        } else {
		            length -= 2; //2 header bytes
		        }

		        receiveBuffer.reset( length);
		        transport.receiveView( receiveBuffer, length);
		         
		        dataHandler.processFastPath( receiveBuffer, version);
		        
		      }else{
		    		transport.readFully( buffer );
		    		// The TPKT length includes its 4-byte header, which has already been consumed,
		    		// so 0x00 0x40 leaves 60 bytes to read.
		    		int length =(buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF;
		    		length-=4;//4 is tpkt header
                       
		    		receiveBuffer.reset( length);
		    		transport.receiveView( receiveBuffer, length);
		    		
		    		break;
		      }
	       }
	    
	        // The first three bytes are the X.224 data header: a length byte that must be 2, a
	        // code whose high nibble must be 15, and one skipped byte; the returned buffer is
	        // positioned at the payload.
	        int t = receiveBuffer.getByte();
	        
	        if(  t != 2  ) //# Class 0
	                throw new ChannelException("invalid X.224 Connection Confirm PDU");
	        
	        t = receiveBuffer.getByte();
	        
	        if(  t >>> 4 != 15 ) //# Data class
	                throw new ChannelException("invalid X.224 Data Protocol Data Unit (PDU).");
	        
	        //Skip end of sequence character 
	        receiveBuffer.skipPosition(1);
	        
	        return receiveBuffer;
	  }

	/**
	 * Both listener callbacks pass their arguments unchanged to the transport and return its
	 * result.
	 */
	@Override
	public void dataReceivedInForwardDVC(DataView view) throws ForwardDvcException {
		transport.dataReceivedInForwardDVC(view);
	}

	@Override
	public byte[] dataReceivedInDynamicChannelManager(byte[] data, RemoteGuardCallbackOperation operation, EncryptionKey key, KeyUsage usage, ChecksumType checksumType) throws ForwardDvcException {
		return transport.dataReceivedInDynamicChannelManager(data, operation, key, usage, checksumType);
	}

}
