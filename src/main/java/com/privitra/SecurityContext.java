package com.privitra;

/**
 * The security context the Remote Credential Guard channel passes along with each operation; the
 * session's transport keeps the real one, so this carries nothing.
 */
public class SecurityContext {
}
