package com.privitra;

/**
 * Told of an error a file transfer refused, such as a path outside its root.
 */
public interface ErrorListener {
	public void onError(Exception e);
}
