/*
 * Runs the client side of a CredSSP exchange over an NTLM session, reading and writing TSRequest
 * structures as ASN.1 through BouncyCastle streams. authenticate drives it in a fixed order: send
 * an NTLM negotiate token, read the challenge, send the authenticate token with a public-key
 * proof, check the server's matching proof, then send the encrypted credentials. writeRequest and
 * readResponse encode and decode each TSRequest round. The ntlm session and the digest are kept in
 * fields because later rounds reuse the keys, sequence number and hash object set up by earlier
 * ones.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class CredSspClient {



	public NtlmSession ntlm;
	private TsRequest response;
	/**
	 * Starts at 2 and is raised to the server's version when that is higher; it alone decides
	 * below whether the public-key proof is the encrypted key itself (under 5) or a SHA-256 hash
	 * with a nonce.
	 */
	private int version = 2;
	private MessageDigest sha256Digest;

    /**
     * Fixed byte strings fed into SHA-256 ahead of the nonce and public key: the client one when
     * building the proof, the server one when checking the reply.
     */
    private static final byte[] clientMagic = new byte[] {67, 114, 101, 100, 83, 83, 80, 32, 67, 108, 105, 101, 110, 116, 45, 84, 111, 45, 83, 101, 114, 118, 101, 114, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0};
    private static final byte[] serverMagic = new byte[] {67, 114, 101, 100, 83, 83, 80, 32, 83, 101, 114, 118, 101, 114, 45, 84, 111, 45, 67, 108, 105, 101, 110, 116, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0};
    
	

    /**
     * Decodes one TSRequest sequence, filling fields by context tag; absent fields keep their
     * defaults, and negoTokens stays null when no token was read.
     */
    private static TsRequest readResponse(ASN1InputStream ais) throws IOException {
        TsRequest tsRequest = new TsRequest();
        List<byte[]> negoToks = new ArrayList<byte[]>();

        // The structure is:
        // TSRequest ::= SEQUENCE {
        //     version    [0] INTEGER,
        //     negoTokens [1] SEQUENCE OF SEQUENCE OF OCTET STRING
        //     authInfo   [2] OCTET STRING,
        //     pubKeyAuth [3] OCTET STRING
        // }

        DLSequence seq = (DLSequence) ais.readObject();
       
    	Enumeration objs = seq.getObjects();
    	ASN1TaggedObject obj;
    	
        while (objs.hasMoreElements())
        switch ((obj = DERTaggedObject.getInstance(objs.nextElement())).getTagNo()) {
        case 0:
            tsRequest.version = ASN1Integer.getInstance(obj,false).getValue().intValue();
        	break;
        case 1:
            	// Each entry must be a non-empty sequence whose first element is itself a
            	// non-empty sequence; only the first octet string of that inner sequence is kept,
            	// and an empty level throws.
            	for(Enumeration _obj = DLSequence.getInstance(obj,false).getObjects();_obj.hasMoreElements();){
            		Enumeration token;
            		if(!(token = DLSequence.getInstance(_obj.nextElement()).getObjects()).hasMoreElements())
            			throw new RuntimeException("Negotionation Token data needed");
	            		Enumeration tokenData;
	            		if(!(tokenData = DLSequence.getInstance(token.nextElement()).getObjects()).hasMoreElements())
	            			throw new RuntimeException("More negotionation Token data needed");
						
						negoToks.add(DEROctetString.getInstance((ASN1TaggedObject)tokenData.nextElement(), false).getOctets());
	            }
           	break;
        case 2:
          tsRequest.authInfo = DEROctetString.getInstance(obj,false).getOctets();
        	break;
        case 3:
         tsRequest.pubKeyAuth = DEROctetString.getInstance(obj,false).getOctets();
        	break;
        // An error code ends the read with an IOException in every case, with its own message for
        // one code, so callers never receive a TsRequest carrying it.
        case 4:
        	tsRequest.errorCode = ASN1Integer.getInstance(obj, false).getValue().intValue();
            
			if (tsRequest.errorCode == 0xc0000070) {
                throw new IOException("The system administrator has limited the computers you can log on with.");
            }
            
            throw new IOException("Failed to log in, error code: " + tsRequest.errorCode);
        // Any tag other than 0 to 4 is rejected rather than skipped.
        default:
        	throw new IllegalArgumentException("Invalid tag");
        }
        
        if (negoToks.size() > 0) {
            tsRequest.negoTokens = negoToks.toArray(new byte[0][]);
        }

        return tsRequest;
    }

    /**
     * Writes a TSRequest as a DER sequence in tag order 0, 1, 2, 3, 5; version is always written
     * and each other field only when non-null, with every nego token wrapped in its own
     * one-element sequence under tag 0.
     */
    private static void writeRequest(TsRequest tsRequest,ASN1OutputStream aos) throws IOException {

        ASN1EncodableVector data = new ASN1EncodableVector();
        data.add(new DERTaggedObject(0,new ASN1Integer(tsRequest.version)));
        if (tsRequest.negoTokens != null) {

        	ASN1EncodableVector data1 = new ASN1EncodableVector();

            for (int i = 0; i < tsRequest.negoTokens.length; i++) {

            	ASN1EncodableVector data2 = new ASN1EncodableVector();
                data2.add(new DERTaggedObject(0,new DEROctetString(tsRequest.negoTokens[i])));
                data1.add(new DERSequence(data2));
            }
            data.add(new DERTaggedObject(1,new DERSequence(data1)));
        }

        if (tsRequest.authInfo != null) {
            data.add(new DERTaggedObject(2,new DEROctetString(tsRequest.authInfo)));
        }
        if (tsRequest.pubKeyAuth != null) {
            data.add(new DERTaggedObject(3,new DEROctetString(tsRequest.pubKeyAuth)));
        }
        
        if(tsRequest.clientNonce != null)
			data.add(new DERTaggedObject(5,new DEROctetString(tsRequest.clientNonce)));
			
		aos.writeObject(new DERSequence(data));
	}

	public final void authenticate(String domain, String userName, String password, byte[] publicKey, ASN1OutputStream aos,
	        ASN1InputStream ais, String remoteHost) throws IOException, GeneralSecurityException, ProtocolException {
	
	
	
	    // A fresh NTLM session per call; its keys, ciphers and sequence number are used by every
	    // later step below.
	    this.ntlm = new NtlmSession(domain, userName, password, remoteHost);
	
	    // Send the NEGOTIATE MESSAGE.
	    TsRequest request = new TsRequest();
	    // The request always advertises version 6, while the branch on this.version below follows
	    // what the server reported.
	    request.version = 6;
	    request.negoTokens = new byte[1][];
	    request.negoTokens[0] = NtlmSession.createNegotiateMessage();
	    request.authInfo = null;
		request.pubKeyAuth = null;
  
	    writeRequest(request,aos);
	    aos.flush();
	
	
	
	    // Receive the CHALLENGE MESSAGE.
	    this.response = readResponse(ais);
	
	    // Example: a server reply of 4 raises version from 2 to 4 and selects the encrypted-key
	    // proof; a reply of 6 selects the hashed proof.
	    if (response.version > this.version)
	        this.version = this.response.version;
	
	    // Send the AUTHENTICATE MESSAGE, along with the user's public key, encrypted with the transport key.
	    request = new TsRequest();
	    request.version = 6;
	    request.negoTokens = new byte[1][];
	    // Exactly one challenge token is required to build the authenticate token.
	    if (response.negoTokens.length != 1) {
	        throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + this.response.negoTokens.length);
	    }
	    request.negoTokens[0] = this.ntlm.createAuthenticateMessage(this.response.negoTokens[0]);
	    request.authInfo = null;
	    byte[] clientNonce = null;
	    if (this.version < 5) {
	        // Proof layout: a 16-byte signature followed by the encrypted public key, so the
	        // buffer is the key length plus 16.
	        request.pubKeyAuth = new byte[16 + publicKey.length];
	        this.ntlm.encrypt(publicKey, request.pubKeyAuth, publicKey.length);
	        byte[] verifier = this.ntlm.sign(publicKey, publicKey.length);
	        System.arraycopy(verifier, 0, request.pubKeyAuth, 0, 16);
	    } else {
	        // A fresh 32-byte random nonce is sent as clientNonce and kept to rebuild the server's
	        // expected hash later.
	        SecureRandom sr = new SecureRandom();
	        byte[] multi_nonce = new byte[32];
	        sr.nextBytes(multi_nonce);
	        clientNonce = multi_nonce;
	        request.clientNonce = multi_nonce;
	        
	        sha256Digest = MessageDigest.getInstance("SHA-256");
	        
	        sha256Digest.update(clientMagic);
	        sha256Digest.update(multi_nonce);
	        sha256Digest.update(publicKey);
	        
	        byte[] hash = sha256Digest.digest();
	        // Reset so the same digest can compute the server-side hash afterwards; the field is
	        // set only in this branch, which is also the only branch that uses it again.
	        sha256Digest.reset();
	        int len = hash.length;
	        // SHA-256 yields 32 bytes, so pubKeyAuth is 48: signature in bytes 0 to 15, encrypted
	        // hash after.
	        request.pubKeyAuth = new byte[16 + len];
	        this.ntlm.encrypt(hash, request.pubKeyAuth, len);
	        byte[] verifyer = this.ntlm.sign(hash, len);
	        System.arraycopy(verifyer, 0, request.pubKeyAuth, 0, 16);
	    }
	
	    writeRequest(request,aos);
	    aos.flush();
	
	
	    // Receive the server's public key authentication.
	    TsRequest authResponse;
	    try {
	        authResponse = readResponse(ais);
	        if(authResponse.errorCode > 0)
	        throw new ProtocolException("CredSSP auth error:" + authResponse.errorCode);
	    } catch (IOException x) {
	        throw new ProtocolException(x.getMessage() + "\r\nWrong credentials for NLA");
	    }
	    
	
	    if (authResponse.pubKeyAuth == null) {
	        throw new RuntimeException("PubKeyAuth expected in TsRequest.");
	    }
	
	    // The first 16 bytes are the signature; with the hashed proof a 48-byte reply gives a
	    // 32-byte block.
	    byte[] block = new byte[authResponse.pubKeyAuth.length - 16];
	    // Decrypts the payload in place inside pubKeyAuth from offset 16; it is copied into block
	    // only after the signature check.
	    this.ntlm.serverSealingCipher.crypt(authResponse.pubKeyAuth, 16, block.length, authResponse.pubKeyAuth, 16);
	    
	    int seqNum;
	    ByteBuffer signatureBuffer = ByteBuffer.wrap(authResponse.pubKeyAuth, 0, 16);
	
	    
	    // Signature layout: a 4-byte version that must be 1, 8 signature bytes, then a 4-byte
	    // sequence number, all little-endian.
	    signatureBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    
	    int version = signatureBuffer.getInt();
        if (version != 1)
            throw new ProtocolException("Unsupported NTLM signature version:" + version);
        
        byte[] signature = new byte[8];
        signatureBuffer.get(signature, 0, 8);
        
        // The sequence number must equal the session's current one, which is then advanced so
        // later messages stay in step.
        if ((seqNum = signatureBuffer.getInt()) != this.ntlm.sequenceNumber) 
			throw new ProtocolException("Invalid NTLM sequence number, expected " + this.ntlm.sequenceNumber + " actual:" + seqNum);
		this.ntlm.sequenceNumber++;
	
	    // Recomputes the signature over the decrypted payload with the server signing key and
	    // compares it with the 8 bytes read.
	    if (!Arrays.equals(NtlmSession.calculateSignature(this.ntlm.serverSigningKey, this.ntlm.serverSealingCipher, authResponse.pubKeyAuth, 16, authResponse.pubKeyAuth.length - 16, seqNum), signature))
	        throw new ProtocolException("Invalid NTLM signature");
	
	    System.arraycopy(authResponse.pubKeyAuth, 16, block, 0, block.length);
	    if(this.version < 5)
	    {
	    // Validate the public key returned by the server.
	    // The first byte was incremented by one.
	    block[0] -= 1;

	    if (!Arrays.equals(publicKey, block))
	    	throw new ProtocolException("Invalid public key from the server");

	    }
	    else
	    {
	    	// Expected server proof: SHA-256 of the server magic, the same client nonce and the
	    	// public key, which works because the digest was reset after the client hash.
	    	sha256Digest.update(serverMagic);
	    	sha256Digest.update(clientNonce);
	    	sha256Digest.update(publicKey);
	    	
	    if(!Arrays.equals(sha256Digest.digest(), block))
	    	throw new ProtocolException("Invalid SeverClientHash, probaby man in the middle attack.");
	    
	    }
	    // Send encrypted credentials.
	     ASN1EncodableVector creds = new ASN1EncodableVector();
		 // Domain, user name and password go into a sequence under tags 0, 1 and 2 as UTF-16LE
		 // octet strings.
		 creds.add(new DERTaggedObject(0,new DEROctetString(encodeUtf16(domain))));
		 creds.add(new DERTaggedObject(1,new DEROctetString(encodeUtf16(userName))));
		 creds.add(new DERTaggedObject(2,new DEROctetString(encodeUtf16(password))));
	
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    ASN1OutputStream tmpou = new ASN1OutputStream(bout);
	    tmpou.writeObject(new DERSequence(creds));
	    tmpou.flush();
	    
	    byte[] credentials = bout.toByteArray();
	    
	    // The encoded credentials are wrapped under tag 1 with credential type 1 under tag 0; bout
	    // is reset first so only this outer sequence is captured.
	    ASN1EncodableVector credsE = new ASN1EncodableVector();
	    
	    credsE.add(new DERTaggedObject(0,new ASN1Integer(1L)));
	    credsE.add(new DERTaggedObject(1,new DEROctetString(credentials)));
	    
	    bout.reset();
	    tmpou.writeObject(new DERSequence(credsE));
	    tmpou.flush();
	    
	    credentials = bout.toByteArray();
	    
	    request = new TsRequest();
	    request.version = 6;
	    // Same layout as the proof: a 16-byte signature then the encrypted credentials; no nego
	    // token is sent in this last round.
	    request.authInfo = new byte[16 + credentials.length];
	    this.ntlm.encrypt(credentials, request.authInfo, credentials.length);
	    byte[] signature2 = this.ntlm.sign(credentials, credentials.length);
	    System.arraycopy(signature2, 0, request.authInfo, 0, 16);
	    writeRequest(request,aos);
	    aos.flush();
	}

	/**
	 * Null or empty input yields an empty array; otherwise each UTF-16 code unit takes two bytes,
	 * so "ab" gives 4 bytes.
	 */
	private static final byte[] encodeUtf16(String str) throws UnsupportedEncodingException {
	    if (str == null || str.length() <= 0) {
	        return new byte[0];
	    } else {
	        // turn string to byte [], UTF-16LE byte order.
	        return str.getBytes("UTF-16LE");
	    }
	}

}
