/*
 * Talks to an LDAP directory through JNDI to check passwords and to read entries, group members
 * and large multi-valued attributes. setLdapConfig stores the configuration and builds two
 * environment tables that differ only in provider URL; every query either uses one of them
 * directly or clones it before changing a key. That means setLdapConfig must run before any query.
 * The search methods page results by passing the cookie from each response into the next request
 * until the cookie comes back null or empty. findAttributes and getAttributeByRange catch
 * ReferralException and switch contexts themselves. Directory errors go through handle, where flag
 * bit 1 decides between logging and throwing.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LdapServer implements LdapInterface {

	/**
	 * The three fields are volatile and are only replaced whole, so a concurrent query sees either
	 * the old or the new configuration, never a table being filled.
	 */
	private volatile LdapConfig 		ldapConfig;
	private volatile Hashtable<String,String>	baseEnv;
	private volatile Hashtable<String,String>	rootEnv;

	/**
	 * The environments are rebuilt at once, so a new configuration applies to every query started
	 * after this returns.
	 */
	public void setLdapConfig(LdapConfig ldapConfig) {
		this.ldapConfig = ldapConfig;
		createEnvironment();
	}

	// builds the base and root JNDI environments that later calls clone
	
	public void createEnvironment() {
		// Built in a local table and published only at the end, so readers of the field never see
		// a partly filled table.
		Hashtable<String,String> baseEnv = new Hashtable<String, String>(); 
		baseEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		baseEnv.put(Context.PROVIDER_URL, ldapConfig.getBaseUrl());
		// With "ignore", referral entries are not chased; the methods that handle referrals
		// themselves override this key in a clone.
		baseEnv.put(Context.REFERRAL, ldapConfig.getFollowReferrals() ? "follow" : "ignore"); 

		// setting up connection pooling
		baseEnv.put("com.sun.jndi.ldap.connect.pool", 		 "true");  
		baseEnv.put("com.sun.jndi.ldap.connect.pool.protocol", "plain ssl");
		// The JDK provider reads the pool protocol as a system property, so it is also set
		// process-wide; with "plain ssl", both plain and SSL connections can be pooled.
		System.setProperty("com.sun.jndi.ldap.connect.pool.protocol", "plain ssl"); 

		// Without an authentication mechanism no principal or credentials are put in, so the base
		// context binds anonymously.
		if(ldapConfig.getAuthentication() != null) { 
			baseEnv.put(Context.SECURITY_PRINCIPAL, 	 ldapConfig.getLogin());
			baseEnv.put(Context.SECURITY_AUTHENTICATION, ldapConfig.getAuthentication());
			baseEnv.put(Context.SECURITY_CREDENTIALS,    ldapConfig.getPassword());
		}

		Map<String,String> advancedJndiProperties = ldapConfig.getAdvancedJndiProperties();
		if(advancedJndiProperties != null) {
			for(Map.Entry<String, String> entry : advancedJndiProperties.entrySet()) {
				String key = entry.getKey(); 
				String val = entry.getValue(); 
				// Only the pooling switch goes into the environment; "false" removes it from the
				// table and clears it from the system properties, and any other value replaces the
				// default "true".
				if("com.sun.jndi.ldap.connect.pool".equals(key)) {
					if("false".equals(val)) {  
						baseEnv.remove(key);
						System.clearProperty(key);
					}
					else {
						baseEnv.put(key, val);
					}
				}
				else {
					// Every other advanced key becomes a JVM-wide system property and affects all
					// JNDI contexts in the process, not only this server's.
					System.setProperty(key, val);
				}
				Debug.ldap.println("JNDI Setting: ", key, "=", val);
			}
		}
		// The root environment copies every base setting, including credentials and pooling, and
		// only points at the root URL.
		Hashtable<String,String> rootEnv = (Hashtable<String,String>) baseEnv.clone();
		rootEnv.put(Context.PROVIDER_URL, ldapConfig.getRootUrl());
		this.rootEnv = rootEnv;
		this.baseEnv = baseEnv;
	}

	/* Checks a password against LDAP 
	 * user - username to check
	 * pw - password to check
	 *
	 * We use the configured credentials (not the user's credentials) to find the user
	 * and compare the password attribute
	 */
	public boolean checkPasswordAsAdmin(String user, char [] pw) {
		// A null user or password is rejected before any connection is made.
		if(user == null || pw == null) {
			return false;
		}

		boolean ret = false;
		long starttime = Debug.auth.timedStart("LdapConnector.checkPasswordAsAdmin ("+user+")...");

		NamingEnumeration<SearchResult> nenum = null;
		NamingEnumeration<?> nenum2 = null;
		DirContext		dirContext = null;
		try {
			dirContext = new InitialDirContext(baseEnv);
			SearchControls ctrls = new SearchControls();
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The user name is passed as filter argument {0}, so JNDI escapes it instead of
			// splicing it into the filter text.
			nenum = dirContext.search("", ldapConfig.getLoginSearch(), new String[] { user }, ctrls);

			// Only the first match is used; other entries matching the login filter are ignored.
			if (nenum.hasMore()) { 
				// now we have the user name in DN format
				SearchResult result = (SearchResult) nenum.next();
				// getName is relative to the context's base URL, so the second search runs on the
				// same context without a full DN.
				String name = result.getName();

				SearchControls ctrls2 = new SearchControls();
				ctrls2.setSearchScope(SearchControls.OBJECT_SCOPE);
				// No attributes are requested, because only whether the entry matches the password
				// filter matters.
				ctrls2.setReturningAttributes(new String[0]);

				String searchExpr2	= "("+ldapConfig.getPasswordKey()+"={0})";
				// The password goes in as UTF-8 bytes, so JNDI sends it as escaped octets, and the
				// object-scope search returns the entry only when the server finds the stored
				// value equal.
				nenum2 = dirContext.search(name, searchExpr2, new Object[] {new String(pw).getBytes("UTF8") }, ctrls2);
				ret = nenum2.hasMore();
			} 

			if(ret==true) {
				Debug.auth.timedEnd("success.", starttime); 
				return true;
			}
			else {
				Debug.auth.timedEnd("failed.", starttime); 
				return false;
			}
		}
		catch (NamingException ne) { 
			Debug.auth.timedEnd("error ("+ne+").", starttime); 
			// Unlike checkPasswordAsUser, directory errors here are thrown to the caller, not
			// turned into false.
			throw LdapConfig.wrapNamingException(ne); 
		}
		catch (UnsupportedEncodingException e) { }
		finally {
			// The close helpers skip nulls, so this is harmless when the search failed before
			// opening everything.
			close(nenum);
			close(nenum2);
			close(dirContext);
		}

		return ret; 
	}

	public boolean checkPasswordAsUser(String user, char [] pw) {
		if (user == null || pw == null) {
			return false;
		}

		boolean ret = false;
		long starttime = Debug.auth.timedStart("LdapConnector.CheckPasswordAsUser ("+user+")...");
		DirContext dirContext = null;
		DirContext myDirContext = null;
		NamingEnumeration<SearchResult> nenum = null;
		NamingEnumeration<SearchResult> nenum2 = null;
		try {
			dirContext = new InitialDirContext(baseEnv);
			SearchControls ctrls = new SearchControls();
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			nenum = dirContext.search("", ldapConfig.getLoginSearch(), new String[] { user }, ctrls);

			if (nenum.hasMore()) {
				SearchResult result = (SearchResult) nenum.next();
				// The full DN is needed because it becomes the bind principal of the second
				// context.
				String name = result.getNameInNamespace();
				Debug.auth.print("("+name+")...");

				// Cloned, so putting the user's credentials in never changes the shared base
				// environment.
				Hashtable<String,String> tempenv = (Hashtable<String,String>) baseEnv.clone();

				tempenv.put(Context.SECURITY_PRINCIPAL, name);
				tempenv.put(Context.SECURITY_CREDENTIALS, new String(pw));

				// Creating this context binds as the user, so a wrong password throws
				// NamingException here and the method returns false.
				myDirContext = new InitialDirContext(tempenv);

				SearchControls ctrls2 = new SearchControls();
				ctrls2.setSearchScope(SearchControls.OBJECT_SCOPE);
				ctrls2.setReturningAttributes(new String[0]);

				// In search mode, the user's own entry is looked up by its account key; a hit
				// shows the bind worked and the entry is readable with the user's rights.
				if(ldapConfig.getCheckPasswordUsingSearch()) {
					// An LDAP simple bind with an empty password can succeed as an unauthenticated
					// bind, so nenum2 stays null and the check fails.
					if(pw.length == 0) {  
						Debug.auth.println("checking " + ldapConfig.getAccountKey() + ", but not supported with an empty password. ");
					} else {
						Debug.auth.print("checking " + ldapConfig.getAccountKey() + "...");
						String searchExpr2 = "("+ldapConfig.getAccountKey()+"={0})";
						nenum2 = myDirContext.search(result.getName(), searchExpr2, new String[] {  user }, ctrls2);
					}
				} else { 
					Debug.auth.print("checking " + ldapConfig.getPasswordKey() + "...");
					String searchExpr2 = "("+ldapConfig.getPasswordKey()+"={0})";
					nenum2 = myDirContext.search(result.getName(), searchExpr2, new Object[] {new String(pw).getBytes("UTF8") }, ctrls2);
				}
				// The null test covers the empty-password branch, where no second search ran.
				ret = nenum2 != null && nenum2.hasMore();
			}
			else {
				Debug.auth.println("search failed using " + ldapConfig.getLoginSearch());
			}
		} catch (NamingException ne) { 
			if(Debug.ldap.enabled()) {
				ne.printStackTrace(Debug.ldap); 
				Debug.ldap.println(ne.getMessage());
			}
		} catch(UnsupportedEncodingException e) {
		} finally { 
			close(dirContext);
			close(myDirContext);
			close(nenum);
			close(nenum2);
		}

		Debug.auth.timedEnd((ret == true ? "success." : "failed."), starttime); 
		return ret;
	}
	
	/**
	 * Caps the number of range requests in getAttributeByRange until that many full windows have
	 * been read.
	 */
	public static final int MAX_LOOPS = 10000;		// searching 10K ranges before quitting

	public LdapAttributes [] getDynamicGroupMembers(LdapMemberURL url, String [] attributes, int flags) {
		// An invalid member URL yields an empty array without opening a connection.
		if(!url.isValid()) return new LdapAttributes[0];

		LdapAttributes [] ret = null;

		ArrayList<LdapAttributes>	results = new ArrayList<LdapAttributes>();
		LdapContext ldap 			= null;
		NamingEnumeration<?> 	e 	= null;

		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(url.getSearchScope());

			ldap = new InitialLdapContext(rootEnv, null); 

			byte[] cookie = null;  

			// The first page request carries no cookie and is never marked critical, so a server
			// without paging support still returns results.
			NoncriticalPagedResultsControl page = new NoncriticalPagedResultsControl(ldapConfig.getPageSize());
			Control[] ctls = new Control[] { page };
			ldap.setRequestControls(ctls);

			String searchBase = url.getSearchBase();
	        do {
				// Each pass repeats the same search; the server continues where the cookie in the
				// request controls left off.
				e = ldap.search(searchBase, url.getSearchFilter(), attributes, controls);
				while(e.hasMore()) {
					SearchResult	result 	= (SearchResult) e.next();
					String	fqname 	= result.getName();
					// Names come back relative to the search base, so the base is appended, e.g.
					// "cn=a" under "ou=x,dc=y" becomes "cn=a,ou=x,dc=y".
					if(searchBase != null && searchBase.length() > 0) fqname = fqname + "," + searchBase;
					LdapAttributes entry	= new LdapAttributes(fqname, result, attributes);
					results.add(entry);
				}
				cookie = getPagedResultsCookie(ldap.getResponseControls());

				if(cookie != null) {
					// Follow-up page requests are sent as critical with the cookie from the
					// previous response.
					ldap.setRequestControls(new Control[] { new NoncriticalPagedResultsControl(ldapConfig.getPageSize(), cookie, true) });
				}

				close(e);

			} while ((cookie != null) && (cookie.length != 0) );
		}
		catch(NamingException xcp) { 
			// If handle only logs, the members collected before the error are still returned.
			handle(xcp, flags); 
		}
		catch(IOException xcp) { }
		finally {
			close(ldap);
		}
		
		ret = results.toArray(new LdapAttributes[results.size()]);
		return ret;

	}


	/* Search for users */
	public LdapAttributes [] findAttributes(String filterExpr, Object[] filterArgs, String[] attributes, int flags, int maxResults) {
		// A negative limit means no limit at all.
		if(maxResults < 0) maxResults = Integer.MAX_VALUE;

		ArrayList<LdapAttributes>	results = new ArrayList<LdapAttributes>();
		LdapContext ldap = null;
		try {
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(attributes);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setCountLimit(maxResults);

			Hashtable<String,String> testEnv = (Hashtable<String,String>) baseEnv.clone();

			// With "throw", JNDI raises ReferralException, so the code below can skip referral
			// targets it cannot reach instead of failing the whole search.
			if(ldapConfig.getFollowReferrals()) testEnv.put(Context.REFERRAL, "throw"); 

			ldap = new InitialLdapContext(testEnv, null); 

			String [] users = ldapConfig.getUsers();

			// Each configured user base is searched in turn, and results from all bases go into
			// one list.
			users:
			for(int i=0; i<users.length; i++) {

				byte[] cookie = null;  

				// Paging restarts for each base, because a cookie belongs to one search only.
				NoncriticalPagedResultsControl page = new NoncriticalPagedResultsControl(ldapConfig.getPageSize());
				Control[] ctls = new Control[] { page };
				ldap.setRequestControls(ctls);

				// support paged results

		        do {
					NamingEnumeration<SearchResult> e 		= null;
			        boolean              	hasMoreReferrals = true;
					LdapContext				curLdap = ldap; 

			        while (hasMoreReferrals) {
						try {

							e = curLdap.search(users[i], filterExpr, filterArgs, controls);

							while(e.hasMore()) {
								SearchResult	result  = (SearchResult) e.next();
								LdapAttributes  entry	= new LdapAttributes(result.getNameInNamespace(), result, attributes);
								results.add(entry);
								// Leaves all loops at once; the finally blocks still close the
								// enumeration and the context.
								if (results.size() == maxResults) {
									break users; 	// we're done - cannot return results after this
								}
							}
							hasMoreReferrals = false;  // reached with no exceptions - we've got everything
						}
						catch(ReferralException ref) {
							// getReferralContext moves to the next referral target; when it fails,
							// skipReferral moves on and returns false once none are left, which
							// also ends the retry loop.
							while (hasMoreReferrals) {
								Object ri = ref.getReferralInfo(); 
								try {
									curLdap = (LdapContext) ref.getReferralContext();
									Debug.ldap.println("Referral to ", (ri != null ? ri : "unknown"), " [OK]"); 
									// A usable referral context was found, so the outer loop
									// repeats the search on it.
									break; 
								}
								catch(NamingException xcp) {
									hasMoreReferrals = ref.skipReferral(); 
									Debug.ldap.println("Referral to ", ri, " [SKIPPED] - ", xcp); 
								}
							}
						}
						finally {
							close(e);
						}
					}

					// The cookie is read from the main context, not from a referral context.
					cookie = getPagedResultsCookie(ldap.getResponseControls());

					if(cookie != null) {
						ctls = new Control[] { new NoncriticalPagedResultsControl(ldapConfig.getPageSize(), cookie, true) };
						ldap.setRequestControls(ctls);
					}

				} while ((cookie != null) && (cookie.length != 0) );
			}
		}
		catch(NamingException e) { 
			// Unlike getDynamicGroupMembers, results gathered before an error are dropped when
			// handle only logs.
			handle(e, flags); 
			return new LdapAttributes[0]; 
		}
		catch(IOException e) { }
		finally {
			close(ldap);
		}
		
		return results.toArray(new LdapAttributes[results.size()]);
	}

	public LdapAttributes findAttributesSingle(String filterExpr, Object[] filterArgs, String[] attributes, String id, int flags) {
		// With maxResults 2 a second match is seen, so the not-unique branch fires on an empty
		// result or on more than one entry. That branch logs and returns null.
		LdapAttributes results [] = findAttributes(filterExpr, filterArgs, attributes, flags, 2);

		switch(results.length) {
			default:
				try {
					Debug.ldap.println("findAttributesSingle: ",results.length," results - not unique");
					for(int i=0; i<results.length; i++) {
						Debug.ldap.println(i, ": ", results[i].getDistinguishedName());
					}
				}
				catch(Exception e) {
					// A failure while logging is itself only logged, so the method still returns
					// null.
					Debug.ldap.printStackTrace(e);

				}
				return null;
			case 1:
				// Exactly one match is the only case that returns an entry.
				return results[0];
		}
	}

	public void getAttributeByRange(String distinguishedName, String attribute, int flags, Collection results) {
		if(distinguishedName == null) return;

		// start counts the values collected so far, so each window begins after the last value
		// received, e.g. step 1000 asks "0-999" and then "1000-1999".
		int start = 0;		// looking from 0 to step - 1
		int step = ldapConfig.getPageSize();

		LdapContext ldap = null;

		int maxloops = MAX_LOOPS;
		try {
			Hashtable<String,String> testEnv = (Hashtable<String,String>) rootEnv.clone();

			if(ldapConfig.getFollowReferrals()) testEnv.put(Context.REFERRAL, "throw"); 

			ldap = new InitialLdapContext(testEnv, null); 

			String range = null;
			Attributes			attrs	= null;

			NamingEnumeration<?>	ae		= null;

	        ranges:
	        while (maxloops-- > 0) {
				boolean 				hasMoreReferrals = true;
				LdapContext				curLdap = ldap; 

				while (hasMoreReferrals) {
					try {
						// Inclusive bounds: start 0 with step 1000 asks for values 0 through 999.
						range = start + "-" + (start + step - 1);
						Debug.ldap.println("getAttributeByRange (", distinguishedName, ") [", attribute,"] Range=",range," ...");
						attrs = curLdap.getAttributes(new LdapName(distinguishedName), new String[] {attribute + ";Range="+ range});
						if(attrs != null) {
							ae = attrs.getAll();
							if(ae.hasMore()) {
								for (Attribute attr; ae.hasMore();) {
									attr = (Attribute) ae.next(); 
									for(NamingEnumeration <?> e = attr.getAll(); e.hasMore(); start++) {
										results.add(e.next());
									}
									// The server names the attribute with the range it actually
									// served, and an ID ending in "*" marks the last window.
									if(attr.getID().endsWith("*")) {
										break ranges;	// last range reached
									}
									else if( attr.size() == 1 && start > 0) {
										Debug.ldap.println("getAttributeByRange (", distinguishedName, ") [", attribute,"] quitting after 1 result in range: ",attr.getID());
										break ranges; 
									}
								}
								hasMoreReferrals = false; 	// range complete - continue with the next one
								// Skips the break below; because hasMoreReferrals is false,
								// control leaves the referral loop and requests the next window.
								continue;
							}
						}
					}
					catch(ReferralException ref) {
						while (hasMoreReferrals) {
							Object ri = ref.getReferralInfo(); 
							try {
								curLdap = (LdapContext) ref.getReferralContext();
								Debug.ldap.println("Referral to ", (ri != null ? ri : "unknown"), " [OK]");
								break; 
							}
							catch(NamingException e) {
								hasMoreReferrals = ref.skipReferral(); 
								Debug.ldap.println("Referral to ", ri, " [SKIPPED] - ", e); 
							}
						}
						// With a referral context in hand, the same window is requested again from
						// it.
						if(hasMoreReferrals) continue;
					}
					finally {
						close(ae);
					}
					// Reached when no attributes came back or no referral target could be used.
					break ranges;	// no attributes or no usable referral - stop searching
				}
				// Once 10000 full windows have been read, the cap is lifted and only the end
				// conditions stop the loop.
				if(start == (MAX_LOOPS * step)) maxloops = Integer.MAX_VALUE;	// we search until we see zero results
			}
			if(maxloops <= 0) {
				Debug.ldap.println("getAttributeByRange (", distinguishedName, ") [", attribute,"] quit after ", MAX_LOOPS," tries");
			}
		}
		catch(NamingException e) { 
			// Values added before the error stay in the caller's collection.
			handle(e, flags);
		}
		finally {
			close(ldap);
		}

		Debug.ldap.println("getAttributeByRange (", distinguishedName, ") [", attribute,"] results=",results);
		return;
	}

	public LdapAttributes getAttributesOf(String distinguishedName, String[] attributes, int flags) {
		if(distinguishedName == null) return null;

		LdapAttributes ret = null;
		LdapContext ldap = null;

		try {
			Hashtable<String,String> testEnv = (Hashtable<String,String>) rootEnv.clone();
			// Referrals are always followed here, whatever the configuration says.
			testEnv.put(Context.REFERRAL, "follow"); 
			ldap = new InitialLdapContext(testEnv, null); 
			ret = new LdapAttributes(distinguishedName, ldap.getAttributes(new LdapName(distinguishedName), attributes), 
														attributes);	
		}
		catch(NameNotFoundException e) {
			// A missing entry gives an object with no attributes rather than null; null comes only
			// from a null DN or from an error that handle logged.
			ret = new LdapAttributes(distinguishedName, (Attributes) null, attributes);
		}
		catch(NamingException e) { 
			handle(e, flags);
		}
		finally {
			close(ldap);
		}

		return ret;
	}

	// flag bit 1 set: log the error instead of throwing it
	private void handle(NamingException e, int flags) {
		// The error is logged in both cases, before any throw.
		Debug.ldap.println(e);
		if((flags & 1) == 0) { 
			throw LdapConfig.wrapNamingException(e); 
		}
	}

	// closes an LDAP connection
	private void close(Context ldap) {
		// Errors while closing are ignored, so cleanup in finally blocks never replaces the real
		// result or exception.
		if(ldap != null) {
			try { ldap.close(); } catch(NamingException e) { /* */ }
		}
	}

	private void close(NamingEnumeration<?> ldap) {
		if(ldap != null) {
			try { ldap.close(); } catch(NamingException e) { /* */ }
		}
	}

	/**
	 * Returns the cookie of the last paged-results response control, or null when the server sent
	 * none, which ends the paging loops after one pass.
	 */
	private byte[] getPagedResultsCookie(Control[] controls) throws NamingException {

	    byte[] ret = null;
	    if (controls != null) {
			for (int i = 0 ; i < controls.length ; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					ret = prrc.getCookie();
				} 
			}
		}
        return ret;
    }

	/**
	 * Wraps PagedResultsControl to choose how criticality is reported: first requests are never
	 * critical, so a server without paging support may ignore the control, while follow-up
	 * requests report the wrapped control's flag.
	 */
	public static final class NoncriticalPagedResultsControl implements Control {

    	private PagedResultsControl wrap;
		private boolean inheritCritical = false; 

		// actual initialization of the control value
		public NoncriticalPagedResultsControl(int size) throws IOException {
			// Encoding the control value can throw IOException, which the search methods catch and
			// ignore.
			wrap = new PagedResultsControl(size, false);
			this.inheritCritical = false;
		}

		public NoncriticalPagedResultsControl(int size, byte[] cookie, boolean critical) throws IOException {
			wrap = new PagedResultsControl(size, cookie, critical);
			this.inheritCritical = true;
		}

		/* return the raw request being sent */
		public byte[] getEncodedValue() { 
			return wrap.getEncodedValue(); 
		}

		/* get the id of this control protocol */
		public String getID() { 
			return wrap.getID(); 
		}

		/* see if it is to be considered critical */
		public boolean isCritical() {
			return this.inheritCritical ? wrap.isCritical() : false; 
		}
	}

	/**
	 * The statistics methods do nothing in this class.
	 */
	public void printStats(PrintWriter out) { }
	public void getStats(Map<String, Object> results) { }
	public void resetStats() { }

}
