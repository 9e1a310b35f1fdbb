/*
 * Binds to an Active Directory server over LDAP with simple authentication, then runs user
 * lookups, user listings and password changes through that one DirContext. getInstance normalizes
 * the login name and calls the constructor, which binds at once. A wrong password or an
 * unreachable server therefore surfaces as a NamingException at creation, and verifyUser relies on
 * exactly that. Searches share searchCtls (subtree scope, a fixed attribute list plus one optional
 * extra) and domainBase, both set in the constructor. Callers own the instance and release the
 * connection with close.
 */
package com.privitra.ldap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ActiveDirectory {
	
    private DirContext dirContext;
    private SearchControls searchCtls;
	/**
	 * These attributes come back from every search; passwordExpires needs the last one and
	 * updatePassword needs distinguishedName.
	 */
	private static final String[] returnAttributes = {"sAMAccountName", "givenName","cn", "mail", "distinguishedName",
		"msDS-UserPasswordExpiryTimeComputed"};
	private String domainBase;
	/**
	 * The filter is completed by searchUser, which appends the account clause and the final
	 * closing parenthesis.
	 */
	private String baseFilter = "(&((&(objectCategory=Person)(objectClass=User)))";
	/**
	 * Holds the account name used for the bind, without any DOMAIN\ prefix; getUserMultiStr
	 * searches for this name.
	 */
	public String user;
	/** logger */
	private static final Logger logger = Logger.getLogger(ActiveDirectory.class.getName());
	
    private ActiveDirectory(String adminName, String adminPassword, String domain, String server, boolean ssl) throws NamingException {
    	this(adminName, adminPassword, domain, server, null, ssl);
    }

    private ActiveDirectory(String adminName, String adminPassword, String domain, String server, String addAttr, boolean ssl) throws NamingException {
    	user = adminName;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // With no server, the domain name doubles as the host; port 636 is used with SSL and 389
        // otherwise.
        if(server == null) server = domain;
        if(ssl)
            env.put(Context.PROVIDER_URL, "LDAP://" + server + ":636");
        else
            env.put(Context.PROVIDER_URL, "LDAP://" + server + ":389");
        
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, domain == null ? server + "\\" + adminName : adminName + "@" + domain);	// server\\user without a domain, otherwise user@domain
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);	
        
        if(ssl) env.put(Context.SECURITY_PROTOCOL, "ssl");
        
        // Creating the context performs the bind, so bad credentials fail here before any field
        // below is set.
        dirContext = new InitialDirContext(env);
        domainBase = getDomainBase(domain);
        searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attr;
        // addAttr is appended after the fixed attributes, giving seven names instead of six.
        if(addAttr == null)
        	attr = returnAttributes;
        else {
        	int len = returnAttributes.length;
        	attr = new String[len + 1];
        	System.arraycopy(returnAttributes, 0, attr, 0, len);
        	attr[len] = addAttr;
        }
        searchCtls.setReturningAttributes(attr);
    }
    
    public  NamingEnumeration<SearchResult> searchUser(String userName) throws NamingException {
        // The user name is escaped before it enters the filter, so characters such as * or ( match
        // literally instead of changing the query.
        String searchFilter = baseFilter + "(samaccountname=" + escapeFilter(userName) + "))"; 
        return dirContext.search(domainBase, searchFilter, searchCtls);
    }
    
    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilter(String value) {
    	// Each special character becomes a backslash and two hex digits, so a*(b becomes a\2a\28b;
    	// null comes back as null.
    	if(value == null) return null;
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
    		case '\\': sb.append("\\5c"); break;
    		case '*': sb.append("\\2a"); break;
    		case '(': sb.append("\\28"); break;
    		case ')': sb.append("\\29"); break;
    		case '\0': sb.append("\\00"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    public boolean hasUser(String userName) {
    	try {
			NamingEnumeration<SearchResult> answer = searchUser(userName);
	        // Only the first search result is checked, and its account name must equal userName
	        // ignoring case. A missing attribute, no result or a NamingException all give false.
	        if(answer.hasMore()) {
	            SearchResult sr = answer.next();
	            Attribute attr = sr.getAttributes().get("samaccountname");
	            if(attr == null) return false;
	            String tmp = (String) attr.get(0);
	            return userName.equalsIgnoreCase(tmp);
	        }
		} catch (NamingException e) {
			logger.log(Level.WARNING, "AD user not found:", e);
			return false;
		}
	      return false;
    }
    
    /**
     * Get the active directory user record which has only minimum attributes for better performance.
     * If need more, pass it in as in initial parameter.
     */
    public SearchResult getUser(String userName) {
    	try {
			NamingEnumeration<SearchResult> answer = searchUser(userName);
	        // Applies the same check as hasUser, but returns the matching record instead of true,
	        // or null otherwise.
	        if(answer.hasMore()) {
	            SearchResult sr = answer.next();
	            Attribute attr = sr.getAttributes().get("samaccountname");
	            if(attr == null) return null;
	            String tmp = (String) attr.get(0);
	            return userName.equalsIgnoreCase(tmp) ? sr : null;
	        }
		} catch (NamingException e) {
			logger.log(Level.WARNING, "AD user not found:", e);
			return null;
		}
	      return null;
    }
    
    public static long passwordExpires(SearchResult sr) throws NumberFormatException, NamingException {
        // 64 bits Large Integer representation -- difference between returned number and 
        // "01/01/1601" is number of 100 - nanosecond units until accounts expires (in UTC)
        long num = Long.parseLong(sr.getAttributes().get("msDS-UserPasswordExpiryTimeComputed").get().toString());
        // Zero is replaced by the largest long so the result lands far in the future instead of
        // being negative. For example, num 132000000000000000 gives 13200000000 s; minus
        // 11644473600 that is 1555526400 s, and times 1000 it is 1555526400000 ms.
        if(num == 0) num = Long.MAX_VALUE;
        // java date object is milliseconds from 01/01/1970
        // 10000000 is to convert 100-nanosecond units to seconds
        // 11644473600 is number of seconds between 01-01-1601 and 01-01-1970
		return (num / 10000000 - 11644473600l) * 1000;
    }
    

    public static List<String> getMultiStrAttr( Attributes attributes, String attrName )
    {
           List<String> list = new ArrayList<String>();
           if ( attributes != null )
           {
                  try
                  {
                        NamingEnumeration<?> e = attributes.getAll();
                        NamingEnumeration<?> values;
                        Attribute attr;
                        String value;
                        while( e.hasMore() )
                        {
                               attr = (Attribute) e.next();
                               if(logger.isLoggable(Level.FINE))
                            	   logger.fine("attrID:" + attr.get());

                               // Collects every value of the attribute whose ID equals attrName
                               // exactly, case included. Null attributes give an empty list, and a
                               // NamingException is printed and ends the scan, returning what was
                               // gathered so far.
                               if(attr.getID().equals(attrName))
                               {
	                               for (values = attr.getAll(); values.hasMore();)
	                               {
	                                     value = values.next().toString();
	                                     System.out.println("Value: "+ value);
	                                     list.add( value );
	                               }
                               }
                        }
                  }
                  catch( NamingException e )
                  {
                        e.printStackTrace();
                  }
           }
           return list;
    }
    
    public static List<String> getUserMultiStr(String adminName, String adminPassword, String domain, String server,
    		String propName) throws NamingException {
    	
    	logger.info("Get User Attribute " + propName + " for user " + adminName);
    	// Connects as the same account it then searches for, with propName added to the returned
    	// attributes so the search brings it back. The first result with any value wins, and if
    	// none has one, an empty list is returned.
    	ActiveDirectory dir = ActiveDirectory.getInstance(adminName, adminPassword, domain, server, propName, false);
    	try {
	    	NamingEnumeration<SearchResult> ents = dir.searchUser(dir.user);
	    	while(ents.hasMore()) {
	            SearchResult sr = ents.next();
	            List<String> ret = ActiveDirectory.getMultiStrAttr(sr.getAttributes(), propName);
	            if(!ret.isEmpty()) return ret;
	    	}
	    	return new ArrayList<String>();
    	} finally {
    		dir.close();
    	}
	}

    public static ActiveDirectory getInstance(String adminName, String adminPassword, String domain, String server, boolean ssl) throws NamingException
    {
    	return getInstance(adminName, adminPassword, domain, server, null, ssl);
    }
    
	/**
	 * get an instance of active directory. if domain is empty and the user name
	 * has the form DOMAIN\\user, the domain is taken from the user name.
	 * 
	 * @param adminName
	 * @param adminPassword
	 * @param domain
	 * @param server
	 * @param addAttr
	 *            extra attribute returned by searches, may be null
	 * @param ssl
	 *            true if use LDAP's ssl
	 * @throws NamingException
	 */
	public static ActiveDirectory getInstance(String adminName, String adminPassword, String domain, String server,
			String addAttr, boolean ssl) throws NamingException {
		// idx > 0 stops a leading backslash from producing an empty domain. For example, CORP\bob
		// with an empty domain becomes domain CORP and user bob, while an explicit domain leaves
		// the name as given.
		int idx = adminName.indexOf("\\");
		if (idx  > 0 && (domain == null || domain.length() == 0)) { // the DOMAIN\\user form
			domain = adminName.substring(0, idx);
			adminName = adminName.substring(idx + 1);
		}

		if (logger.isLoggable(Level.FINEST))
			logger.finest("Connect to AD, user: " + adminName + " domain: " + domain);

		return new ActiveDirectory(adminName, adminPassword, domain, server, addAttr, ssl);
	}

	public static boolean verifyUser(String adminName, String adminPassword, String domain, String server)
	{
		// An empty password would make an unauthenticated bind, which succeeds for any name.
		if(adminPassword == null || adminPassword.isEmpty())
			return false;
		try {
			// The answer depends only on whether the bind succeeds; the created instance is closed
			// at once.
			ActiveDirectory.getInstance(adminName, adminPassword, domain, server, false).close();
			return true;
		} catch (NamingException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}
	
	public void close()
	{
		try {
			// Any error on close is ignored.
			if(dirContext != null)
				dirContext.close();
		} catch (NamingException e) {
		}
	}
	
	private static String getDomainBase(String domain)
	{
		// A null domain gives an empty search base.
		if(domain == null) return "";
		char[] chars = domain.toUpperCase().toCharArray();
		String base = "DC=";
		
		// Each dot starts a new DC component. For corp.local the loop builds DC=CORP, then on the
		// dot appends ,DC=L with ++i consuming that letter, and ends with DC=CORP,DC=LOCAL.
		for (int i = 0; i < chars.length; i++) {
			if(chars[i] == '.') 
				base += ",DC=" + chars[++i];
			else 
				base += chars[i];
		}
		return base;
	}

	/*
	 * Lists the Active Directory users under the given OU, or under "CN=Users," when no OU is given,
	 * including the users of any sub OU-s.
	 */
	public List<ADUser> getAllUsers(boolean enabledOnly, String base) throws NamingException {
		ArrayList<ADUser> list = new ArrayList<>();
		// A non-blank base names an OU under the domain, so Sales gives ou=Sales,DC=CORP,DC=LOCAL;
		// otherwise the CN=Users container is listed.
		String ounit = ((base != null) && (base.trim().length() != 0)) ? "ou=" + base + "," : "CN=Users,";
		listSubContext(dirContext, ounit + domainBase, list, enabledOnly);
		return list;
	}
	
	/**
	 * This code list all the users under <tt>base</tt> and add user to <tt>list</tt>.
	 * 
	 * @param ldapContext
	 * @param base
	 * @param list
	 * @throws NamingException
	 */
	private void listSubContext(DirContext ldapContext,
			String base, List<ADUser> list, 
			boolean enabledOnly) throws NamingException {
		String[] returnedAtts = {"memberOf", "userAccountControl", "mail", "name", "sAMAccountName" };

        // list returns child names relative to base, so each name is joined with base to form the
        // full DN.
        NamingEnumeration<NameClassPair> entries = ldapContext.list(base);
        Attributes attrs;
		while (entries.hasMore()) {
			NameClassPair nameCls = entries.next();
			String dn = nameCls.getName();
            attrs = ldapContext.getAttributes(dn+","+base, new String[]{"objectcategory"});
			String cate = attrs.get("objectcategory").toString();
			int idx  = cate.indexOf("CN=Person");
			// Entries whose objectcategory does not contain CN=Person are treated as containers
			// and listed recursively, so users in nested OUs are found too.
			if(idx == -1) //not person
			{
				listSubContext(ldapContext, dn + "," + base, list, enabledOnly);
			}
			else
			{
				ADUser user = new ADUser();
				try {
					attrs = ldapContext.getAttributes(dn+","+base, returnedAtts);
					
					Attribute nameAttr = attrs.get("memberOf");
			
					Attribute enabledAttr = attrs.get("userAccountControl");
					Attribute emailAttr = attrs.get("mail");
					Attribute dnAttr = attrs.get("name");
					Attribute sam = attrs.get("sAMAccountName");

					// For account, email and name the loop keeps the last value, while every
					// memberOf value is added to groups.
					if(sam!=null)
					{
						String samStr; 
						for (int k = 0; k < sam.size(); k++) 
		                {
							samStr = (String) sam.get(k);
							user.account = samStr;
		                }
					}
								
					if (nameAttr != null) {
						String str;
						for (int k = 0; k < nameAttr.size(); k++) {
							str = (String) nameAttr.get(k);
							user.groups.add(str);
						}
	
					}
					
					// bit 0x2 of userAccountControl marks a disabled account
					if (enabledAttr != null && (Long.parseLong(enabledAttr.get(0).toString()) & 2) == 0)
					{
						// For example, 512 & 2 is 0, so the account is marked enabled; 514 & 2 is
						// 2, so enabled is left unset.
						user.enabled = true;
					}
					
					if (emailAttr != null) {
						String str;
						for (int k = 0; k < emailAttr.size(); k++) {
							str = (String) emailAttr.get(k);
							user.email = str;
						}
					}
					if (dnAttr != null) {
						String str;
						for (int k = 0; k < dnAttr.size(); k++) {
							str = (String) dnAttr.get(k);
							user.name = str;
						}
					}
				} catch (NamingException e) {
					// A read failure is printed, and the user is still added with whatever fields
					// were filled before it.
					e.printStackTrace();
				}
				
				// With enabledOnly set, a user is listed only when userAccountControl was present
				// with bit 0x2 clear.
				if(!enabledOnly || user.enabled)
					list.add(user);
			}
		}
	}
	
	public void updatePassword(String userName, String newPassword,
			String oldPassword)
			throws NamingException, UnsupportedEncodingException {
        NamingEnumeration<SearchResult> answer = searchUser(userName);
        // No matching account raises a NamingException; otherwise the entry changed is the first
        // result's distinguishedName.
        if(!answer.hasMore())
        	throw new NamingException("Inlvalid user name");
        SearchResult sr = answer.next();
        Attribute a = sr.getAttributes().get("distinguishedName");
        String dn = (String) a.get(0);
        ModificationItem[] mods = new ModificationItem[2];
        // Both values are the password in double quotes encoded as UTF-16LE, the form unicodePwd
        // takes. Removing the old value and adding the new one are sent together in a single
        // modifyAttributes call.
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd",
                ("\"" + oldPassword + "\"").getBytes("UTF-16LE")));
        mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd",
                ("\"" + newPassword + "\"").getBytes("UTF-16LE")));
        dirContext.modifyAttributes(dn, mods);
	}
}
