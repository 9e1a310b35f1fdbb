/*
 * Parses the browser's login answer into two parts: the request id, which finds the pending login
 * in WebAuthnDataStore, and the credential, which WebAuthnRelyingParty.finishAssertion verifies.
 */
package com.privitra.webauthn.authentication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

import java.io.IOException;

/**
 * The browser's answer to a login: {"requestId": ..., "credential": the PublicKeyCredential of
 * navigator.credentials.get(), byte values base64url}.
 */
public class AssertionResponse {
	public final String requestId;
	public final PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential;

	private AssertionResponse(String requestId, PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential) {
		this.requestId = requestId;
		this.credential = credential;
	}

	/**
	 * Throws at runtime when the text is not a JSON object or lacks either member. The credential
	 * member is turned back into text because the library parser takes JSON text, and it throws
	 * IOException when that text is malformed.
	 */
	public static AssertionResponse fromJson(String json) throws IOException {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		return new AssertionResponse(o.get("requestId").getAsString(), PublicKeyCredential.parseAssertionResponseJson(o.get("credential").toString()));
	}
}
