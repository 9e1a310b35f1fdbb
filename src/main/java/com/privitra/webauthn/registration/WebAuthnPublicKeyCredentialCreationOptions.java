/*
 * Carries the library's creation options from startRegistration into RegistrationRequest, which
 * later hands them back to finishRegistration.
 */
package com.privitra.webauthn.registration;

import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;

/**
 * The options for creating a passkey.
 */
public class WebAuthnPublicKeyCredentialCreationOptions {
	public final PublicKeyCredentialCreationOptions options;

	public WebAuthnPublicKeyCredentialCreationOptions(PublicKeyCredentialCreationOptions options) {
		this.options = options;
	}
}
