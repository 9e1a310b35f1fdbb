/*
 * Declares access to an object's arguments as a GetValue.
 */
package com.privitra.protocol;

public interface GetArgs {
	public GetValue getArgs();

}
