/*
 * Pairs the library's assertion request with an id the browser echoes back, so the later answer
 * can find this request again.
 */
package com.privitra.webauthn.authentication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yubico.webauthn.AssertionRequest;

import java.io.IOException;
import java.util.Base64;

/**
 * A passkey login in progress.
 */
public class WebAuthnAssertionRequest {
	/** base64url */
	public final String requestId;
	public final AssertionRequest request;

	public WebAuthnAssertionRequest(byte[] requestId, AssertionRequest request) {
		// Encoded without padding so it equals the requestId that AssertionResponse carries back,
		// which WebAuthnDataStore uses as the map key.
		this.requestId = Base64.getUrlEncoder().withoutPadding().encodeToString(requestId);
		this.request = request;
	}

	/**
	 * {"requestId": ..., "publicKey": the options for navigator.credentials.get()}.
	 */
	public String toJson() throws IOException {
		// The library's JSON already has the publicKey member; requestId is added beside it.
		JsonObject o = JsonParser.parseString(request.toCredentialsGetJson()).getAsJsonObject();
		o.addProperty("requestId", requestId);
		return o.toString();
	}
}
