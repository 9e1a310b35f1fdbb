package com.privitra.smb2.filesystem;

import java.nio.file.attribute.GroupPrincipal;

/**
 * Shares all name handling with SMB2UserPrincipal; only the marker interface differs.
 */
public class SMB2GroupPrincipal extends SMB2UserPrincipal implements GroupPrincipal {

	/**
	 * Construct a new group principal instance.
	 *
	 * @param name the group name
	 */
	public SMB2GroupPrincipal(String name) {
		super(name);
	}

}
