package com.privitra.protocol;

import com.privitra.AttackException;
import com.privitra.http.RequestHeader;

/**
 * Told of each new connection and request; may deny them.
 */
public interface ProtocolListener {
	public boolean denyTCP(String ip, int port);

	public void onAttack(AttackException e, String ip);

	public boolean denyHTTP(RequestHeader header);
}
