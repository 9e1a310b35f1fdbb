package com.privitra.http;

import com.privitra.AttackException;
import com.privitra.protocol.HttpHeader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The header of a request a client sent.
 */
public class RequestHeader extends HttpHeader {
	public RequestHeader(InputStream is, boolean request) throws IOException, AttackException {
		super(is, request);
	}
}
