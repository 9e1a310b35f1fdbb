/*
 * Runs the client side of licensing: processLicence reads the one-byte tag of each incoming
 * licensing message and either builds a reply and sends it through the SecureLayer or records the
 * outcome. A tag-1 request derives encryptKey and sessionKey from the server random. Tag-2 and
 * tag-3 messages then use those keys for signing and RC4. A request must therefore be handled
 * before a challenge or a new licence, or the keys are still the zero-filled 16-byte arrays from
 * the constructor. readLicenceKey walks the decrypted new-licence data when saving is configured.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class LicenceHandler {
	private SecureLayer secureLayer = null;
	private RdpConfig config;
	
	public LicenceHandler(SecureLayer secureLayer,RdpConfig config){
		this.config = config;
		this.secureLayer = secureLayer;
		// Both keys start as 16 zero bytes; instance field initializers run before this body, so
		// these arrays are what the other members see until a licence request replaces them.
		sessionKey = new byte[16];
		encryptKey = new byte[16];
	}
	
	private byte[] sessionKey = null;
	private byte[] encryptKey = null;
	private byte[] serverToken = null;
	private byte[] macData = null;
	private LicenceStore licenceStore = null;
	private static Logger logger = Logger.getLogger(LicenceHandler.class.getName());
	
	/**
	 * Consumes one licensing message, starting at its tag byte. It returns false after answering a
	 * licence request (tag 1) or a platform challenge (tag 2). It returns true for a new licence,
	 * a reissue, tag 255, or a new-licence blob whose declared length overruns the message. Any
	 * other tag throws ChannelException.
	 */
	public final boolean processLicence(DataView message,boolean rdpMode) throws ChannelException,IOException,CryptoException {	
		int tag = 0;
		int length;
		
		tag = (int)message.getByte();
		// Moves past the three header bytes that follow the tag.
		message.skipPosition(3);
		
		switch (tag) {

		    case 1:
		    	//Licence request: answer with a new licence request

		        byte[] clientRandom = new byte[64];
		        byte[] serverRandom = new byte[32];
		        byte[] hostName = config.hostname.getBytes("US-ASCII");
		        byte[] userName = config.username.getBytes("US-ASCII");

		        // Reads the 32-byte server random; here and below, each copy is followed by a skip
		        // of the same length to move past the copied bytes.
		        message.copyToByteArray(serverRandom, 0, message.getPosition(), serverRandom.length);
		        message.skipPosition(serverRandom.length);

		        //Derive the licensing keys; the client random and the premaster secret stay zeroed
		        byte[] masterSecret = secureLayer.hash48(clientRandom, clientRandom, serverRandom, 65);
		        // Two hash48 rounds run with the random arguments swapped. The first 16 bytes of
		        // the second result become encryptKey, later used to sign the challenge reply.
		        // hash16 of that result gives sessionKey, the RC4 key for the challenge token, the
		        // hardware id and the new licence.
		        byte[] sessionKeyBlob = secureLayer.hash48(masterSecret, serverRandom, clientRandom, 65);
		        System.arraycopy(sessionKeyBlob, 0, encryptKey, 0, 16);
		        sessionKey = secureLayer.hash16(sessionKeyBlob, clientRandom, serverRandom, 16);

		        if (!config.built_in_licence && config.load_licence) {
		            LicenceStore store = licenceStore;
		            String hostname = config.hostname;
		            String licencePath = config.licence_path;
		            //no licence store is ever assigned, so loading a licence fails here
		            throw new NullPointerException();
		        }

		        // rdpMode chooses between a SecureLayer-framed send with these flags and a direct
		        // send for which this method writes its own 4-byte header.
		        boolean encryption = rdpMode;
		        int flags = encryption ? 136 : 128;
		        // Each name field counts one extra byte for a terminator, and an empty name counts
		        // zero. With user "bob" and host "pc1" both lengths are 4 and length is 4 + 128 +
		        // 4 = 136. The 128 is the fixed part: 4 header bytes, version, platform id,
		        // 32-byte random, blob header, 72-byte blob and the two 4-byte name headers.
		        int userLength = userName.length == 0 ? 0 : userName.length + 1;
		        int hostLength = hostName.length == 0 ? 0 : hostName.length + 1;
		        length = userLength + 128 + hostLength;
		        
		        DataView message0 = null;
		        
		        if (encryption) {
		        	message0 = secureLayer.init(flags, length);
		        }else{
		        	// The direct path reserves 4 more bytes for the header written on the next
		        	// line, so 136 becomes 140.
		        	message0 = secureLayer.initDirect( length + 4);
		        	message0.setLittleEndian32(0x80);
		        }
		        
		        message0.setByte(0x13); //# Message type
		        message0.setByte(2);                             //# flags
		        message0.setLittleEndian16( length);

		        message0.setLittleEndian32(1);
		        
		        //platformId
		        if(config.built_in_licence && !config.load_licence && !config.save_licence){
		        	// The first value is used only when the built-in licence is on and both
		        	// loading and saving are off; every other combination sends the second.
		        	message0.setLittleEndian32(0x03010000);
		        }else{
		        	message0.setLittleEndian32(0xff010000);
		        }
		        
		        // Only the first 32 of the 64 clientRandom bytes go into the random field.
		        message0.copyFromByteArray(clientRandom, 0, message0.getPosition(), 32);
		        message0.skipPosition(32);

		        message0.setLittleEndian16( 0);
		        // 72 is the blob length: the 64 clientRandom bytes copied next plus the 8 bytes
		        // skipped after them.
		        message0.setLittleEndian16( 72);  //length
		        
		        message0.copyFromByteArray(clientRandom, 0, message0.getPosition(), 64);
		        message0.skipPosition(64);

		        message0.skipPosition(8);

		        message0.setLittleEndian16( 0x000f);    //user name
		        message0.setLittleEndian16( userLength);

		        if (userName.length != 0) {
		        	// The copy leaves out the terminator byte counted in userLength, while the
		        	// skip below advances by the full userLength, so that byte is not written
		        	// here; an empty name copies and skips nothing.
		        	message0.copyFromByteArray(userName, 0, message0.getPosition(), userLength - 1);
		        } else {
		        	message0.copyFromByteArray(userName, 0, message0.getPosition(), userLength);
		        }
		        message0.skipPosition(userLength);

		        message0.setLittleEndian16( 0x0010);    //host name
		        message0.setLittleEndian16( hostLength);
		        if (hostName.length != 0) {
		        	message0.copyFromByteArray(hostName, 0, message0.getPosition(), hostLength - 1);
		        } else {
		        	message0.copyFromByteArray(hostName, 0, message0.getPosition(), hostLength);
		        }
		        message0.skipPosition(hostLength);

		        message0.markEnd();

		        if (encryption) {
		            secureLayer.send(message0, flags);
		        } else {
		            secureLayer.sendDirect(message0);
		        }
		        
				break;

		    case 2:
		    	//Platform challenge: answer with the decrypted token, the encrypted hardware id and their signature
		        byte[] encryptedToken = new byte[10];
		        byte[] decryptedToken = new byte[10];
		        byte[] encryptedHwid = new byte[20];
		        byte[] sealedBuffer = new byte[30];
		        byte[] signature = new byte[16];
		        Rc4Cipher challengeCipher = new Rc4Cipher();

		        // Skips six bytes to reach the token's 16-bit length. The token must be exactly 10
		        // bytes and is followed by a 16-byte MAC. The MAC must end exactly at the message
		        // end, or the request is rejected as corrupt.
		        message.skipPosition(6);
		        int tokenLength = message.getLittleEndian16();
		        if (tokenLength != 10) {
		        	throw new ChannelException("Wrong length of token!");
		        }
		        serverToken = new byte[tokenLength];
		        message.copyToByteArray(serverToken, 0, message.getPosition(), tokenLength);
		        message.skipPosition(tokenLength);
		        macData = new byte[16];
		        message.copyToByteArray(macData, 0, message.getPosition(), 16);
		        message.skipPosition(16);
		        if (message.getPosition() != message.getEnd()) {
		        	throw new ChannelException("Authentication Request was corrupt!");
		        }

		        // encryptedToken keeps the token as received and is echoed back in the reply; only
		        // decryptedToken enters the signature.
		        System.arraycopy(serverToken, 0, encryptedToken, 0, 10);
		        // The RC4 key is a copy of sessionKey, and the cipher is keyed again with the same
		        // bytes before the hardware id, so both encryptions use the same key setup.
		        byte[] challengeKey = new byte[sessionKey.length];
		        System.arraycopy(sessionKey, 0, challengeKey, 0, sessionKey.length);
		        challengeCipher.setKey(challengeKey);
		        challengeCipher.process(serverToken, 0, 10, decryptedToken, 0);

		        byte[] clientHwid = new byte[20];
		        // clientHwid is a 32-bit value of 2 followed by up to 16 identity bytes, taken
		        // from the configured hardwareId or else the host name. A 21-byte host name keeps
		        // its first 16 bytes, and a shorter one leaves the remaining bytes zero.
		        DataUtil.setLittleEndian32(clientHwid, 0, 2);
		        byte[] hardwareId = config.hardwareId;
		        if (hardwareId != null) {
		        	System.arraycopy(hardwareId, 0, clientHwid, 4, Math.min(16, hardwareId.length));
		        } else {
		        	byte[] hostBytes = config.hostname.getBytes("US-ASCII");
		        	if (hostBytes.length > 16) {
		        		System.arraycopy(hostBytes, 0, clientHwid, 4, 16);
		        	} else {
		        		System.arraycopy(hostBytes, 0, clientHwid, 4, hostBytes.length);
		        	}
		        }

		        System.arraycopy(decryptedToken, 0, sealedBuffer, 0, 10);
		        System.arraycopy(clientHwid, 0, sealedBuffer, 10, 20);
		        // The 30-byte sealed buffer (10 decrypted token bytes, then 20 hardware id bytes)
		        // is signed with encryptKey; when config.licence is off, 16 zero bytes are sent
		        // instead.
		        signature = secureLayer.sign(encryptKey, 16, 16, sealedBuffer, sealedBuffer.length);
		        if (!config.licence) {
		        	signature = new byte[16];
		        }

		        System.arraycopy(sessionKey, 0, challengeKey, 0, sessionKey.length);
		        challengeCipher.setKey(challengeKey);
		        challengeCipher.process(clientHwid, 0, 20, encryptedHwid, 0);

		        int responseFlags = rdpMode ? 136 : 128;
		        DataView response;
		        if (rdpMode) {
		        	response = secureLayer.init(responseFlags, 60);
		        } else {
		        	response = secureLayer.initDirect(64);
		        	response.setLittleEndian32(0x80);
		        }

		        response.setByte(0x15); //# Message type
		        response.setByte(2);
		        // 58 counts the 4 header bytes, the token field (2 + 2 + 10), the hardware id
		        // field (2 + 2 + 20) and the 16-byte signature.
		        response.setLittleEndian16(58);
		        response.setLittleEndian16(1);
		        response.setLittleEndian16(10);
		        response.copyFromByteArray(encryptedToken, 0, response.getPosition(), 10);
		        response.skipPosition(10);
		        response.setLittleEndian16(1);
		        response.setLittleEndian16(20);
		        response.copyFromByteArray(encryptedHwid, 0, response.getPosition(), 20);
		        response.skipPosition(20);
		        response.copyFromByteArray(signature, 0, response.getPosition(), 16);
		        response.skipPosition(16);
		        response.markEnd();

		        if (rdpMode) {
		            secureLayer.send(response, responseFlags);
		        } else {
		            secureLayer.sendDirect(response);
		        }

		        break;

		    case 3:
		    	//New licence: decrypt it and optionally keep its key
		        Rc4Cipher crypt = new Rc4Cipher();
		        // The new-licence data is RC4-decrypted with a copy of sessionKey, so it only
		        // decrypts correctly if a licence request was handled earlier by this handler.
		        byte[] hwid = new byte[sessionKey.length];
		        System.arraycopy(sessionKey, 0, hwid, 0, sessionKey.length);
		        
		        message.skipPosition(2); //blob type
		        length = message.getLittleEndian16();

		        // A declared length running past the message end ends licensing without decrypting
		        // and without marking the licence issued.
		        if(message.getPosition() + length > message.getEnd()){
		        	return true;
		        }

		        crypt.setKey(hwid);
		        byte[] msg = new byte[length];
		        message.copyToByteArray(msg, 0, message.getPosition(), msg.length);
		        crypt.process(msg, 0, length, msg, 0);
		        // The plaintext is written back over the ciphertext in the message, so
		        // readLicenceKey parses decrypted bytes from the same position.
		        message.copyFromByteArray(msg, 0, message.getPosition(), length);

		        // Reads a 16-bit value from the start of the decrypted data; these two consumed
		        // bytes are why readLicenceKey receives length - 2.
		        message.getLittleEndian16();

		        // licenceIssued on the SecureLayer is set before any save attempt.
		        secureLayer.licenceIssued = true;
		        
		        if (config.save_licence)
		            this.readLicenceKey( message,length-2);
		        
		        return true;

		    case 4:
		        logger.warning("Licence was reissued!");
		        return true;

		    case 255:
		        return true;

		    default:
		    	throw new ChannelException("invalid licence tag: "+tag);
		}

		return false;
	}

    /**
     * Walks the decrypted licence from the current position within a limit of length bytes. It
     * skips 2 bytes, then three blobs that each carry a 32-bit length prefix. It then reads the
     * 32-bit key length and copies the key. Whenever the next read would not fit inside the limit,
     * it logs a warning and returns.
     */
    private void readLicenceKey(DataView message,int length){
    	
    	int start_offset = message.getPosition();

        //Skip unused key options.
    	message.skipPosition(2);

        //Skip the three opaque blobs.
    	int l;
    	for (int c = 0; c < 3; c++) {
    		l = (int)message.getLittleEndian32();
    		message.skipPosition( l);
    		// Checks that the following 4-byte length prefix still lies inside the limit; with
    		// length 100, a position 98 bytes past the start fails because 98 + 4 > 100.
    		if(message.getPosition() + 4 - start_offset > length){
    			logger.warning("Can not parse licence key.");
    			return;
    		}
        }

    	l = (int)message.getLittleEndian32();
        
    	// The key itself must also end within the limit before it is copied.
    	if(message.getPosition() + l - start_offset > length){
			logger.warning("Can not parse licence key.");
			return;
		}
    	
    	byte[] licenceKey = new byte[l];
        message.copyToByteArray(licenceKey, 0, message.getPosition(), licenceKey.length);

        LicenceStore store = licenceStore;
        String hostname = config.hostname;
        String licencePath = config.licence_path;
        //no licence store is ever assigned, so saving a licence fails here
        throw new NullPointerException();
    }
    
}
