package com.privitra.http.handler;

import java.util.Map;

/**
 * Records HTTP events such as access to invalid files.
 */
public interface HttpMonitorHandlerInterface {
	public void record(int type, Map<String, Object> info, long time);
}
