package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * Kerberos AuthorizationData (RFC 4120 5.2.6): its entries in order.
 */
public class AuthDataList {
	public final List<AuthDataEntry> entries = new ArrayList<AuthDataEntry>();
}
