package com.privitra.websocket.ssh;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands of a session, one a line of the text it is made from.
 */
public class CommandList {
	public final List<String> commands = new ArrayList<String>();

	public CommandList(String text) {
		for (String line : text.split("\\r?\\n")) {
			if (!line.trim().isEmpty()) {
				commands.add(line.trim());
			}
		}
	}
}
