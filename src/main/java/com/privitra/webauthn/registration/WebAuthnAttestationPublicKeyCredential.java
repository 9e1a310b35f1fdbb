/*
 * Holds the browser's registration credential as the library parsed it, ready for
 * WebAuthnRelyingParty.finishRegistration to check against the pending request.
 */
package com.privitra.webauthn.registration;

import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

import java.io.IOException;

/**
 * The browser's answer to navigator.credentials.create().
 */
public class WebAuthnAttestationPublicKeyCredential {
	public final PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential;

	private WebAuthnAttestationPublicKeyCredential(PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential) {
		this.credential = credential;
	}

	/**
	 * Reads the PublicKeyCredential JSON (byte values base64url).
	 */
	public static WebAuthnAttestationPublicKeyCredential parseRegistrationResponseJson(String json) throws IOException {
		// The library parser throws IOException on malformed JSON; it is not checked against any
		// request until finishRegistration.
		return new WebAuthnAttestationPublicKeyCredential(PublicKeyCredential.parseRegistrationResponseJson(json));
	}
}
