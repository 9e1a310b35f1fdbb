/*
 * Two-step contract: request returns an AuthResponse that sendOneTimePassword can then take with
 * an OTP.
 */
package com.privitra.auth;

import java.io.IOException;

public interface AuthInterface {
	AuthResponse request(String pc, String u, String p, AuthResponse a) throws IOException;
	AuthResponse sendOneTimePassword(String otp, AuthResponse res) throws IOException;
}
