/*
 * Builds the library's user identity for a registration, either from new values or from a user's
 * stored passkeys.
 */
package com.privitra.webauthn.common;

import com.privitra.webauthn.registration.CredentialRegistration;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.UserIdentity;

import java.util.Base64;
import java.util.List;

/**
 * The user a passkey is made for.
 */
public class WebAuthnUserIdentity {
	public final UserIdentity identity;

	private WebAuthnUserIdentity(UserIdentity identity) {
		this.identity = identity;
	}

	/**
	 * The user of the registrations, or null when there are none.
	 */
	public static WebAuthnUserIdentity getUserIdentityFromRegistrations(List<CredentialRegistration> registrations) {
		if (registrations == null || registrations.isEmpty()) {
			return null;
		}
		// The name and display name are both the username, and the id is the first stored user
		// handle decoded, so a new passkey reuses that user's existing handle.
		CredentialRegistration r = registrations.get(0);
		return build(r.username, r.username, Base64.getUrlDecoder().decode(r.userHandle));
	}

	public static WebAuthnUserIdentity build(String name, String displayName, byte[] id) {
		return new WebAuthnUserIdentity(UserIdentity.builder().name(name).displayName(displayName).id(new ByteArray(id)).build());
	}
}
