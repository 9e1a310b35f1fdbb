package com.privitra.webauthn.registration;

import com.google.gson.JsonObject;
import com.yubico.webauthn.data.ByteArray;

import java.util.Base64;

/**
 * One registered passkey as the credential store keeps it; byte values are base64url.
 */
public class CredentialRegistration {
	public String username;
	public String userHandle;
	public String credentialId;
	public String publicKeyCose;
	public long signatureCount;
	/** When it was registered, in ms. */
	public long time;

	public CredentialRegistration(String username, ByteArray userHandle, ByteArray credentialId, ByteArray publicKeyCose, long signatureCount) {
		this.username = username;
		this.userHandle = userHandle.getBase64Url();
		this.credentialId = credentialId.getBase64Url();
		this.publicKeyCose = publicKeyCose.getBase64Url();
		this.signatureCount = signatureCount;
		this.time = System.currentTimeMillis();
	}

	public static ByteArray bytes(String base64Url) {
		return new ByteArray(Base64.getUrlDecoder().decode(base64Url));
	}

	/**
	 * {"time": ms of the registration, "id": the credential id}.
	 */
	public String getTimeAndIdJson() {
		JsonObject o = new JsonObject();
		o.addProperty("time", time);
		o.addProperty("id", credentialId);
		return o.toString();
	}
}
