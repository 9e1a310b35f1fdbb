/*
 * Carries the verified registration from finishRegistration to WebAuthnDataStore.addRegistration,
 * which stores its key.
 */
package com.privitra.webauthn.registration;

import com.yubico.webauthn.RegistrationResult;

/**
 * A verified passkey registration.
 */
public class WebAuthnRegistrationResult {
	public final RegistrationResult result;

	public WebAuthnRegistrationResult(RegistrationResult result) {
		this.result = result;
	}
}
