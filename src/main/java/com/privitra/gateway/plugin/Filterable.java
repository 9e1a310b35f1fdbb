package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A plugin manager that carries a session's remote streams itself.
 */
public interface Filterable {
	public void pipe(InputStream in, OutputStream out, SessionInformation info) throws IOException;
}
