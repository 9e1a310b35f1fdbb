package com.privitra.gateway.plugin;

import java.io.InputStream;

/**
 * Class for transfer stream and name of file
 */
public class StreamInfo {
	public InputStream input;
	public String name;

	/**
	 * The length is stored next to the stream, because an InputStream does not report its total
	 * size.
	 */
	public long length;

	public StreamInfo() {

	}

	public StreamInfo(InputStream inputStream, String name, long length) {
		this.input = inputStream;
		this.name = name;
		this.length = length;
	}

}
