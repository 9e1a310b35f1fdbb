/*
 * Declares one callback that hands an implementing class a session identifier string.
 */
package com.privitra.websocket.handler;

/**
 * 设置sessionId信息
 */
public interface SetSessionId {

    void setSessionId(String sessionId);
}
