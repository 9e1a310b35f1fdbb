/*
 * Wraps the library's verified assertion; WebAuthnDataStore.updateSignatureCount reads the
 * credential id and new counter from result.
 */
package com.privitra.webauthn.authentication;

import com.yubico.webauthn.AssertionResult;

/**
 * A verified passkey login.
 */
public class WebAuthnAssertionResult {
	public final AssertionResult result;

	public WebAuthnAssertionResult(AssertionResult result) {
		this.result = result;
	}

	public boolean isSuccess() {
		return result.isSuccess();
	}

	public String getUsername() {
		return result.getUsername();
	}
}
