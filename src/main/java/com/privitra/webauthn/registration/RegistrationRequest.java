/*
 * Ties the creation options sent to the browser to a username and a request id, so the browser's
 * attestation can be matched to them later.
 */
package com.privitra.webauthn.registration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Base64;

/**
 * A passkey registration in progress.
 */
public class RegistrationRequest {
	public final String username;
	/** base64url */
	public final String requestId;
	public final WebAuthnPublicKeyCredentialCreationOptions options;

	private RegistrationRequest(String username, String requestId, WebAuthnPublicKeyCredentialCreationOptions options) {
		this.username = username;
		this.requestId = requestId;
		this.options = options;
	}

	/**
	 * The id becomes unpadded base64url, the key under which WebAuthnDataStore keeps the request.
	 */
	public static RegistrationRequest build(String username, byte[] requestId, WebAuthnPublicKeyCredentialCreationOptions options) {
		return new RegistrationRequest(username, Base64.getUrlEncoder().withoutPadding().encodeToString(requestId), options);
	}

	/**
	 * {"requestId": ..., "publicKey": the options for navigator.credentials.create()}.
	 */
	public String toJson() throws IOException {
		// Parses the library's JSON so requestId can sit beside publicKey; the username is not
		// sent to the browser.
		JsonObject o = JsonParser.parseString(options.options.toCredentialsCreateJson()).getAsJsonObject();
		o.addProperty("requestId", requestId);
		return o.toString();
	}
}
