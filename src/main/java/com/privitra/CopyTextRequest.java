package com.privitra;

/**
 * A request for the text a session copied; SSH sessions answer none.
 */
public class CopyTextRequest {
}
