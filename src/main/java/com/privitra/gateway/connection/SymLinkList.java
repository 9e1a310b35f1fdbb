/*
 * Holds the parsed symlinks file, with an explicit null list replaced by an empty one.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of the symlinks file: {"symlinks": [SymLink, ...]}.
 */
public class SymLinkList {
	public List<SymLink> symlinks = new ArrayList<SymLink>();

	static SymLinkList fromJson(String json) {
		SymLinkList list = new Gson().fromJson(json, SymLinkList.class);
		if (list.symlinks == null) {
			list.symlinks = new ArrayList<SymLink>();
		}
		return list;
	}

	public SymLink getSymLink(String id) {
		for (SymLink l : symlinks) {
			// Ids compare case-sensitively; the first of duplicates wins and a null id matches
			// none.
			if (l.id != null && l.id.equals(id)) {
				return l;
			}
		}
		return null;
	}
}
