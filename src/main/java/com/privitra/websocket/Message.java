package com.privitra.websocket;

/**
 * A message for the client: kind (1 info, 2 error), an Information code and an optional text.
 */
public class Message {
	public final int kind;
	public final int code;
	public final String text;

	public Message(int kind, int code, String text) {
		this.kind = kind;
		this.code = code;
		this.text = text;
	}

	public String toJson() {
		return "{\"type\":" + kind + ",\"code\":" + code + ",\"text\":\"" + com.privitra.tools.JSON.escape(text) + "\"}";
	}
}
