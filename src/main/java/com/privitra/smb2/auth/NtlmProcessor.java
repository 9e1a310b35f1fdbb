/*
 * Builds the client side of an NTLMv2 exchange wrapped in SPNEGO tokens for SMB2 session setup.
 * generateNegTokenInit must run first, because it stores the raw negotiate message that
 * genertateAuthenticateToken later feeds into the MIC. genertateAuthenticateToken parses the
 * server's challenge token, derives the NTLMv2 key from the user's password, username and domain,
 * and builds the NT response and session keys. It then returns the authenticate message
 * DER-encoded as a response token. Instance fields carry state between these calls, including the
 * stored negotiate message, the latest client challenge and the session keys exposed by the
 * getters, and the digest, Mac and cipher are reused across calls.
 */
package com.privitra.smb2.auth;

import com.privitra.EndianBuffer;
import com.privitra.SMB2SessionSetupRequest;
import com.privitra.ck;
import com.privitra.cp;
import com.privitra.cs;
import com.privitra.ct;
import com.privitra.cu;
import com.privitra.cv;
import com.privitra.em;
import com.privitra.en;
import com.privitra.eo;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.ntlm.AvId;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.protocol.ntlm.WindowsVersion;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2GlobalCapability;
import com.privitra.smb2.common.SMB2SecurityMode;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.ByteArrayUtils;
import com.privitra.smb2.utilities.DataUtils;
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.SMB2FileTime;
import com.privitra.smb2.utilities.Securities;
import com.privitra.smb2.utilities.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class NtlmProcessor {
	
	/**
	 * The only mechanism listed in the init token's mechanism list.
	 */
	private static final ASN1ObjectIdentifier NTLMSSP = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.2.10");
	private Random random;
	private MessageDigest md4;
	private Mac md5;
	private Cipher cipher;
	private byte[] encryptedRandomSessionKey;
	private byte[] exportedSessionKey;
	private byte[] negotiateMessage;
	private cs clientChallenge;
	
	public NtlmProcessor(SMB2Config config) throws NoSuchAlgorithmException {
		Random provider = config.getRandomProvider();
		// A configured provider is kept only if it is already a SecureRandom; this source fills
		// the random session key and is handed to each new client challenge.
		this.random = (provider instanceof SecureRandom) ? provider : new SecureRandom();
		this.md4 = Securities.getMD4MessageDigest("MD4");
		this.md5 = Securities.getMD5Mac("HmacMD5");
		this.cipher = Securities.getRC4Cipher("RC4");
	}
	
	/**
	 * Null until genertateAuthenticateToken has run; with key exchange negotiated it holds RC4
	 * ciphertext, otherwise the same bytes as the exported key.
	 */
	public byte[] getEncryptedRandomSessionKey() {
		return encryptedRandomSessionKey;
	}
	
	public byte[] getExportedSessionKey() {
		return exportedSessionKey;
	}
	
	/**
	 * Serialises the negotiate message, offers NTLMSSP as the sole mechanism with that message as
	 * the mechanism token, and wraps the result in application tag 0.
	 */
	public byte[] generateNegTokenInit() throws IOException {
		cv negotiate = new cv();
		EndianBuffer negoWriter = new EndianBuffer(Endian.LITTLE);
		negotiate.a(negoWriter);
		byte[] negoToken = negoWriter.getCompactData();
		// Kept because computeMIC hashes these exact bytes, so this method must run before
		// answering a challenge that asks for a MIC.
		negotiateMessage = negoToken;
		
		em token = new em();
		token.a_3.add(NTLMSSP);
		token.a = negoToken;
		
		EndianBuffer out = new EndianBuffer(Endian.LITTLE);
		
		ASN1EncodableVector vector = init(token);
		out.writeRawBytes(new DERApplicationSpecific(0, vector).getEncoded());
		return out.getCompactData();
	}
	
	/**
	 * Returns the SPNEGO OID followed by an explicitly tagged sequence holding the mechanism list
	 * under context tag 0 and the token under tag 2; the outer tag number is read from the token
	 * through eo.
	 */
	private ASN1EncodableVector init(em init) {
		ASN1Encodable[] params = new ASN1Encodable[2];
		if (!init.a_3.isEmpty()) {
			ASN1Encodable[] lst = new ASN1Encodable[init.a_3.size()];
			for (int i = 0; i < init.a_3.size(); i++) {
				lst[i] = (ASN1ObjectIdentifier) init.a_3.get(i);
			}
			DERSequence mechOid = new DERSequence(lst);
			params[0] = new DERTaggedObject(true, 0, mechOid);
		}
		if (init.a != null && init.a.length > 0) {
			DEROctetString s = new DEROctetString(init.a);
			params[1] = new DERTaggedObject(true, 2, s);
		}
		DERSequence seq = new DERSequence(params);
		DERTaggedObject tagged = new DERTaggedObject(true, ((eo) init).a, seq);
		ASN1EncodableVector v = new ASN1EncodableVector();
		// SPNEGO mechanism OID
		v.add(new ASN1ObjectIdentifier("1.3.6.1.5.5.2"));
		v.add(tagged);
		return v;
	}
	
	/**
	 * Requests only signing-enabled security mode and the DFS capability; the given token and
	 * session id are copied into the request unchanged.
	 */
	public SMB2SessionSetupRequest createSMB2SessionSetupRequest(SMB2Dialect dialect, byte[] securityToken, long sessionId) {
		EnumSet<SMB2SecurityMode> securityModes = EnumSet.of(SMB2SecurityMode.SMB2_NEGOTIATE_SIGNING_ENABLED);
		byte securityMode = (byte)EnumUtils.toLong(securityModes);
		EnumSet<SMB2GlobalCapability> capabilities = EnumSet.of(SMB2GlobalCapability.SMB2_GLOBAL_CAP_DFS);
		SMB2SessionSetupRequest sessionSetup = new SMB2SessionSetupRequest(dialect, securityMode, EnumUtils.toLong(capabilities));
		sessionSetup.a_7 = securityToken;
		sessionSetup.getHeader().sessionId = sessionId;
		return sessionSetup;
	}

	public byte[] genertateAuthenticateToken(UserInfo authInfo, byte[] challengeToken) throws IOException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		en challenge = en.a(challengeToken);
		BigInteger result = challenge.a;
		byte[] negoToken = challenge.a_4;
		EndianBuffer clientChallengeReader = new EndianBuffer(negoToken, Endian.LITTLE);
		cu challengeNego = cu.a_3(clientChallengeReader);
		WindowsVersion version = challengeNego.a_4;
		AvId avId = AvId.MsvAvNbComputerName;
		// The charset switches to ck.c only when the challenge flags include
		// NTLMSSP_NEGOTIATE_UNICODE.
		Charset charset = ck.a;
		if(challengeNego.a_3.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE)) {
			charset = ck.c;
		}
		String targetValue = null;
		for(cp pair : challengeNego.a_5) {
			if (avId == pair.a) {
				if (avId == AvId.MsvAvNbComputerName || avId == AvId.MsvAvNdDomainName || avId == AvId.MsvAvDnsComputerName || avId == AvId.MsvAvDnsDomainName || avId == AvId.MsvAvDnsTreeName || avId == AvId.MsvAvTargetName) {
					targetValue = new String(pair.a_4, charset);
					break;
				}
			}
		}
		// Order matters: the session key must exist before computeEncryptedRandomSessionKey, and
		// that call sets the exported session key that keys the MIC.
		byte[] key = NTOWFv2(authInfo);
		// ntProofStr is an HMAC under the NTLMv2 key over challengeNego.b_2 followed by the blob;
		// the blob also becomes the tail of the NT response.
		byte[] ntlmv2Temp = generateNTLMv2Temp(challengeNego.a());
		byte[] ntProofStr = HMAC_MD5(key, challengeNego.b_2, ntlmv2Temp);
		byte[] ntResponse = computeNTChallengeResponse(key, ntProofStr, ntlmv2Temp);
		// The session key is a second HMAC under the same key, taken over ntProofStr alone.
		byte[] sessionSecurityKey = HMAC_MD5(key, ntProofStr);
		encryptedRandomSessionKey = computeEncryptedRandomSessionKey(challengeNego, sessionSecurityKey);
		boolean useMic = useMic(challengeNego);
		ct authenticate = new ct(ntResponse, authInfo.getUsername(), authInfo.getDomain(), encryptedRandomSessionKey, challengeNego.a_3, useMic);
		EndianBuffer authWriter = new EndianBuffer(Endian.LITTLE);
		authenticate.a(authWriter);
		// The message written above is what the MIC covers; when a MIC is used it is written again
		// into a fresh buffer so the output carries the MIC set here, otherwise the first
		// serialisation is sent.
		authenticate.b = useMic ? computeMIC(exportedSessionKey, negotiateMessage, clientChallengeReader, authWriter) : new byte[0];
		if(useMic) {
			authWriter = new EndianBuffer(Endian.LITTLE);
			authenticate.a(authWriter);
		}
		// The response reuses the challenge's a value and carries the authenticate bytes as its
		// token, leaving a_3 and b unset so init omits them.
		en resp = new en();
		resp.a = result;
		resp.a_4 = authWriter.getCompactData();
		
		EndianBuffer clientChallengeResponse = new EndianBuffer(Endian.LITTLE);
		clientChallengeResponse.writeRawBytes(init(resp).getEncoded());
		return clientChallengeResponse.getCompactData();
	}
	
	/**
	 * Counts the fields present so the array has no empty slots, then fills them in tag order 0 to
	 * 3; for example, with a and a_4 set, a_3 null and b empty, size is 2 and the items are tags 0
	 * and 2, all wrapped in explicit tag 1.
	 */
	private DERTaggedObject init(en resp) 
	{
        int size = 4;

        if (resp.a == null)
            --size;
        if (resp.a_3 == null)
            --size;
        if (resp.a_4 == null || resp.a_4.length == 0)
            --size;
        if (resp.b == null || resp.b.length == 0)
            --size;

        ASN1Encodable[] respItems = new ASN1Encodable[size];
        int i = 0;
        if (resp.a != null) {
			// NegState is an enumerated type
			respItems[i++] = new DERTaggedObject(0, new ASN1Enumerated(resp.a));
		}
		if (resp.a_3 != null) {
			respItems[i++] = new DERTaggedObject(1, resp.a_3);
		}
		if (resp.a_4 != null && resp.a_4.length > 0) {
			DEROctetString tmp = new DEROctetString(resp.a_4);
			respItems[i++] = new DERTaggedObject(2, tmp);
		}
		if (resp.b != null && resp.b.length > 0) {
			DEROctetString tmp = new DEROctetString(resp.b);
			respItems[i] = new DERTaggedObject(3, tmp);
		}
		DERSequence seq = new DERSequence(respItems);
		DERTaggedObject tagged = new DERTaggedObject(true, 1, seq);
		return tagged;
	}

	/**
	 * Replaces the stored client challenge on each call, then writes two single bytes, 6 reserved
	 * bytes, the current time as an 8-byte file time, 8 bytes filled by clientChallenge.a_3 and 4
	 * more reserved bytes, which makes 28 bytes before clientChallenge.a_4; a 100-byte a_4 gives a
	 * 128-byte blob.
	 */
	public byte[] generateNTLMv2Temp(byte[] targetValue) throws IllegalArgumentException {
		EndianBuffer writer = new EndianBuffer(Endian.LITTLE);
		clientChallenge = new cs(targetValue, random);
		writer.writeByte(cs.a);
		writer.writeByte(cs.b);
		writer.writeReserved(2);
		writer.writeReserved(4);
		writer.writeLong(SMB2FileTime.nowAsFileTime());
		clientChallenge.b_2 = new byte[8];
		clientChallenge.a_3.nextBytes(clientChallenge.b_2);
		writer.writeRawBytes(clientChallenge.b_2, clientChallenge.b_2.length);
		writer.writeReserved(4);
		writer.writeRawBytes(clientChallenge.a_4, clientChallenge.a_4.length);
		return writer.getCompactData();
	}
	
	private byte[] computeNTChallengeResponse(byte[] key, byte[] ntProofStr, byte[] ntlmv2Temp) throws InvalidKeyException {
		return ByteArrayUtils.concatenateByteArrays(ntProofStr, ntlmv2Temp);
	}
	
	private byte[] computeLmChallengeResponse(byte[] key, byte[] challenge, byte[] clientChallenge) throws InvalidKeyException {
		return ByteArrayUtils.concatenateByteArrays(HMAC_MD5(key, challenge, clientChallenge), clientChallenge);
	}
	
	/**
	 * Hashes the password's ck.c bytes with MD4; digest() resets the shared digest, so consecutive
	 * calls do not mix input.
	 */
	private byte[] NTOWFv1(UserInfo authInfo) {
		String password = authInfo.getPassword();
		byte[] source = Strings.toByteArray(password, ck.c);
		md4.update(source);
		return md4.digest();
	}
	
	/**
	 * The NT hash keys an HMAC over the uppercased username followed by the domain as given, with
	 * a null domain treated as empty; user "bob" and domain "Corp" hash "BOBCorp".
	 */
	private byte[] NTOWFv2(UserInfo authInfo) throws InvalidKeyException {
		byte[] nt = NTOWFv1(authInfo);
		String userValue = authInfo.getDomain();  
		userValue = authInfo.getUsername().toUpperCase() + ((userValue == null) ? "" : userValue);
		
		byte[] dest = Strings.toByteArray(userValue, ck.c);
		return HMAC_MD5(nt, dest);
	}
	
	/**
	 * Re-keys the shared Mac on every call and feeds the arrays in order, so HMAC_MD5(k, a, b)
	 * equals one HMAC over a followed by b; doFinal leaves the Mac ready for the next init.
	 */
	private byte[] HMAC_MD5(byte[] key, byte[]... words) throws InvalidKeyException {
		md5.init(new SecretKeySpec(key, "HmacMD5"));
		for(byte[] b : words) {
			md5.update(b);
		}
		return md5.doFinal();
	}
	
	private byte[] LmOWFv2(UserInfo authInfo) throws InvalidKeyException {
		return NTOWFv2(authInfo);
	}
	
	/**
	 * The output buffer is sized to the input because RC4 is a stream cipher; doFinal writes any
	 * remaining bytes after the len bytes that update produced.
	 */
	private byte[] rc4Encrypt(byte[] key, byte[] plainText) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		initCipher(true, key);
		byte[] cipherText = new byte[plainText.length];
		int len = cipher.update(plainText, 0, plainText.length, cipherText);
		cipher.doFinal(cipherText, len);
		return cipherText;
	}
	
	/**
	 * Strips any transformation suffix, so "RC4/ECB/NoPadding" yields key algorithm "RC4", and
	 * rethrows a rejected key as an unchecked SecurityException.
	 */
	private void initCipher(boolean encrypt, byte[] exportedSessionKey) {
		String algorithm = cipher.getAlgorithm();
		if (algorithm != null && algorithm.indexOf("/") != -1) {
			algorithm = algorithm.substring(0, algorithm.indexOf("/"));
		}
		try {
			if (encrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(exportedSessionKey, algorithm));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(exportedSessionKey, algorithm));
			}
		} catch (InvalidKeyException e) {
			throw new SecurityException(e);
		}
	}
	
	/**
	 * With KEY_EXCH plus sign, seal or always-sign, a fresh 16-byte random key is RC4-encrypted
	 * under the session key and becomes the exported session key. Otherwise the session key
	 * itself is exported and returned unencrypted.
	 */
	private byte[] computeEncryptedRandomSessionKey(cu challengeNego, byte[] sessionSecurityKey) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		EnumSet<NtlmNegotiateFlag> set = challengeNego.a_3;
		if (set.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH) && (set.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN) || set.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL) || set.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN))) {
			byte[] randomSessionKey = new byte[16];
			random.nextBytes(randomSessionKey);
			// Set before encrypting because computeMIC later keys on exportedSessionKey, so the
			// MIC uses the plain random key rather than the session key.
			exportedSessionKey = randomSessionKey;
			return rc4Encrypt(sessionSecurityKey, randomSessionKey);
		}
		exportedSessionKey = sessionSecurityKey;
		return sessionSecurityKey;
	}
	
	/**
	 * Reads the first MsvAvFlags pair as a 4-byte little-endian value; with no such pair the flags
	 * stay 0 and no MIC is used.
	 */
	private boolean useMic(cu challengeNego) {
		long flags = 0;
		for(cp pair : challengeNego.a_5) {
			if (AvId.MsvAvFlags == pair.a) {
				flags = DataUtils.getLittleEndian32(pair.a_4, 0);
				break;
			}
		}
		// MsvAvFlags value 0x2: the message carries a MIC
		return flags == 2L;
	}
	
	/**
	 * HMAC-MD5 keyed by key over the negotiate message, then clientChallenge's bytes, then the
	 * bytes written to clientChallengeResponse.
	 */
	private byte[] computeMIC(byte[] key, byte[] negotiate, EndianBuffer clientChallenge, EndianBuffer clientChallengeResponse) throws InvalidKeyException {
		EndianBuffer temp = new EndianBuffer(Endian.LITTLE);
		temp.writeRawBytes(negotiate, negotiate.length);
		byte[] data = clientChallenge.a;
		temp.writeRawBytes(data, data.length);
		data = clientChallengeResponse.getCompactData();
		temp.writeRawBytes(data, data.length);
		return HMAC_MD5(key, temp.getCompactData());
	}

}
