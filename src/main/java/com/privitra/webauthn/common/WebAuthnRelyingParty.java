/*
 * Wraps one library RelyingParty and runs its two ceremonies. Each start returns options for the
 * browser, and each finish verifies the browser's answer against the request that started it.
 * Wrappers from the registration and authentication packages carry the library objects in and out.
 * Apart from rp the class keeps no state; pending requests and results are kept by
 * WebAuthnDataStore.
 */
package com.privitra.webauthn.common;

import com.privitra.webauthn.authentication.AssertionResponse;
import com.privitra.webauthn.authentication.WebAuthnAssertionRequest;
import com.privitra.webauthn.authentication.WebAuthnAssertionResult;
import com.privitra.webauthn.registration.RegistrationRequest;
import com.privitra.webauthn.registration.WebAuthnAttestationPublicKeyCredential;
import com.privitra.webauthn.registration.WebAuthnPublicKeyCredentialCreationOptions;
import com.privitra.webauthn.registration.WebAuthnRegistrationResult;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ResidentKeyRequirement;
import com.yubico.webauthn.exception.AssertionFailedException;
import com.yubico.webauthn.exception.RegistrationFailedException;

import java.util.Optional;

/**
 * The registration and login ceremonies of one relying party.
 */
public class WebAuthnRelyingParty {
	private final RelyingParty rp;

	/**
	 * Package-private, so instances come from WebAuthnConfig.getRelyingParty.
	 */
	WebAuthnRelyingParty(RelyingParty rp) {
		this.rp = rp;
	}

	/**
	 * The creation options for a new passkey of user; the user's passkeys are excluded.
	 */
	public WebAuthnPublicKeyCredentialCreationOptions startRegistration(WebAuthnUserIdentity user) {
		// A resident key is preferred but not required, so authenticators that cannot keep a
		// discoverable credential can still register.
		return new WebAuthnPublicKeyCredentialCreationOptions(rp.startRegistration(StartRegistrationOptions.builder()
				.user(user.identity)
				.authenticatorSelection(AuthenticatorSelectionCriteria.builder().residentKey(ResidentKeyRequirement.PREFERRED).build())
				.build()));
	}

	/**
	 * Verifies the browser's attestation against the request.
	 */
	public WebAuthnRegistrationResult finishRegistration(RegistrationRequest request, WebAuthnAttestationPublicKeyCredential response)
			throws RegistrationFailedException {
		// The request must be the one whose options went to the browser; the library checks the
		// challenge against it and throws RegistrationFailedException on a mismatch.
		return new WebAuthnRegistrationResult(rp.finishRegistration(FinishRegistrationOptions.builder()
				.request(request.options.options).response(response.credential).build()));
	}

	/**
	 * The assertion request for username's passkeys, or for any passkey when username is null.
	 */
	public WebAuthnAssertionRequest startAuthentication(String username, byte[] requestId) {
		// With no username the library leaves the allowed credentials empty, so the browser may
		// offer any discoverable passkey for this relying party.
		return new WebAuthnAssertionRequest(requestId,
				rp.startAssertion(StartAssertionOptions.builder().username(Optional.ofNullable(username)).build()));
	}

	/**
	 * Verifies the signed response; a refused one throws.
	 */
	public WebAuthnAssertionResult finishAssertion(WebAuthnAssertionRequest request, AssertionResponse response)
			throws AssertionFailedException {
		// The library looks up the credential and its stored counter through the repository set in
		// WebAuthnConfig, which is WebAuthnDataStore.
		return new WebAuthnAssertionResult(rp.finishAssertion(FinishAssertionOptions.builder()
				.request(request.request).response(response.credential).build()));
	}
}
