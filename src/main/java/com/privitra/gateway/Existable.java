package com.privitra.gateway;

/**
 * Something that can be told to end.
 */
public interface Existable {
	public void exit();
}
