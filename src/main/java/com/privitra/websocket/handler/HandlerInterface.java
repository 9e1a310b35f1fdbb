package com.privitra.websocket.handler;

/**
 * A live session handler, as ClientManager hands it to the HTTP handlers.
 */
public interface HandlerInterface {
}
