package com.privitra.webauthn.common;

import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.data.RelyingPartyIdentity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The relying party of one passkey request: the gateway's name, the id taken from the request's
 * Origin and the credential store.
 */
public class WebAuthnConfig {
	private final String rpName;
	private final WebAuthnDataStore store;
	private String rpId;

	private WebAuthnConfig(String rpName, WebAuthnDataStore store) {
		this.rpName = rpName;
		this.store = store;
	}

	/**
	 * The settings over the credential store in the file authStore.
	 */
	public static WebAuthnConfig getInstance(String rpName, String authStore) throws IOException {
		return new WebAuthnConfig(rpName, WebAuthnDataStore.getInstance(authStore));
	}

	public void setRpID(String rpId) {
		this.rpId = rpId;
	}

	/**
	 * The relying party for the id set. It accepts https origins of that host on any port, and
	 * http ones for localhost (which browsers hold secure).
	 */
	public WebAuthnRelyingParty getRelyingParty() {
		Set<String> origins = new HashSet<String>();
		origins.add("https://" + rpId);
		if ("localhost".equals(rpId)) {
			origins.add("http://localhost");
		}
		return new WebAuthnRelyingParty(RelyingParty.builder()
				.identity(RelyingPartyIdentity.builder().id(rpId).name(rpName).build())
				.credentialRepository(store).origins(origins).allowOriginPort(true).build());
	}
}
