package com.bralatix.admin.ntlm;

import com.google.common.collect.ImmutableList;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class NtlmLogin extends AbstractLogin<NtlmLogin> {

	static final class Key extends AbstractLoginKey<NtlmLogin> {
		private static final long serialVersionUID = 4597684177544872427L;
		/**
		 * Transient, so after Java deserialization this is null and createLogin yields no login.
		 */
		private transient NtlmPasswordAuthentication[] ntlm;

		public Key(NtlmLogin login) {
			super(login);
			ntlm = login.ntlm;
		}

		@Override
		protected NtlmLogin createLogin() {
			// A key without credentials, for example after deserialization or after reset,
			// produces no login.
			if (ntlm == null) return null;
			NtlmLogin login = new NtlmLogin();
			copyTo(login);
			return login;
		}

		@Override
		protected void copyTo( NtlmLogin login ) {
			super.copyTo( login );
			login.ntlm = ntlm;
		}

	}

	public static ResolvedUserWithPrincipal resolveUserWithPrincipal( NtlmConfig ntlmConf, ActiveDirectoryType type, Principal knownPrincipal, NtlmPasswordAuthentication[] ntlm ) {
		// Null or empty credentials resolve to Visitor before the known principal is even checked.
		if (ArrayUtils.isEmpty( ntlm )) {
			return ResolvedUserWithPrincipal.visitor();
		}
		// Only the first credential is consulted, even when getLogin built one credential per
		// default domain.
		String userName = ntlm[0].getUsername();
		String searchDomain = ntlm[0].getDomain();
		// A blank domain takes the first default domain; if none is configured, "*" is passed as
		// the domain filter argument.
		if (StringUtils.isBlank( searchDomain )) {
			String[] defaultDomains = ntlmConf.getDefaultDomains();
			if (ArrayUtils.isNotEmpty( defaultDomains )) {
				searchDomain = defaultDomains[0];
			}
			if (StringUtils.isBlank( searchDomain )) { // this shouldn't be necessary. . .
				searchDomain = "*";
			}
		}

		if ("Visitor".equals( userName )) {
			return ResolvedUserWithPrincipal.visitor();
		}
		// A known principal skips both the LDAP search and the default-domain restriction.
		if (knownPrincipal != null) {
			return new ResolvedUserWithPrincipal( userName, knownPrincipal );
		}

		LdapConfig ldapConfig = type.getLdapConfig();
		// Throws MessageException when only default domains are allowed and this domain is not one
		// of them.
		checkSearchDomainX( ntlmConf, searchDomain );
		String filterExpr = ldapConfig.getLoginSearch();
		List<LdapQueryFilterArgument> filterArgs = ImmutableList.of(
				new SimplestLdapQueryFilterArgument( "username", userName ),
				new SimplestLdapQueryFilterArgument( "domain", searchDomain ) );
		LdapAttributes ldapAttrs = type.getLdapConnector().findAttributesSingle( filterExpr, filterArgs, ldapConfig.getActiveDirectoryAttributes(), userName );
		if (ldapAttrs == null) {
			Debug.auth.println( "NtlmLogin: username=", userName, " not found, using Visitor" );
			return ResolvedUserWithPrincipal.visitor();
		}
		Debug.auth.println( "NtlmLogin: username=", userName, " domain=", searchDomain, " -> ", ldapAttrs.getDistinguishedName() );
		Principal principal = type.getPrincipalForAttributes( ldapAttrs );
		if (principal != null && principal.isValid()) {
			User tractionUser = principal.getTractionUser();
			// For named accounts the account's name replaces the NTLM name, e.g. NTLM "user1" with
			// account "User1" yields "User1".
			if (tractionUser != null && tractionUser.isNamedAccount()) {
				String tractionUserName = tractionUser.getName();
				if (!Objects.equals( userName, tractionUserName )) {
					Debug.auth.println( "NtlmLogin: changing local login username from ", userName, " to match TeamPage account user name ", tractionUserName );
					userName = tractionUser.getName();
				}
			}
			return new ResolvedUserWithPrincipal( userName, principal );
		}
		// An LDAP entry was found but no valid principal maps to it, which is treated as a
		// configuration error rather than Visitor.
		throw new ConfigurationException( "No user security principal could be identified for the user name '" + userName + "'." );
	}

	/**
	 * Enforced only when default-domains-only is set; a null default list counts as empty, so
	 * every domain is then rejected.
	 */
	protected static final void checkSearchDomainX(NtlmConfig ntlmConf, String searchDomain) {
		if (!ntlmConf.getDefaultDomainsOnly()) {
			return;
		}
		if (isDefaultDomain( searchDomain, ArrayUtils.nullToEmpty( ntlmConf.getDefaultDomains() ) )) {
			Debug.auth.println( "NtlmLogin: "+searchDomain+" matches one of the default domains. [OK]" );
		}
		else {
			Debug.auth.println( "NtlmLogin: "+searchDomain+" is not one of the default domains. [INVALID]" );
			throw new MessageException( "Sorry, but accounts from the "+searchDomain+" domain are not permitted." );
		}
	}

	public static Login<?> getLoginFromSession( TractionRequest req, long cacheTime ) {
		Login<?> login = SessionLoginManager.getLoginInSession( req.getSession( false ), req );
		if (login == null) {
			return null;
		}
		// Keeps the session's name, principal and last-authenticated time, but takes the
		// certificate from the current request; this constructor stores an empty credential array.
		login = new NtlmLogin( login.getUsername(), login.getPrincipal(), req.getClientCertificate(), login.getLastAuthenticated() ); 
		// Expired logins fall through and return null.
		if (AbstractAuthenticator.skipVerify( req, login, cacheTime )) {
			Debug.auth.println( "NtlmLogin.getLoginFromSession: re-using unexpired login from session" );
			return login;
		}
		Debug.auth.println( "NtlmLogin.getLoginFromSession: discarding expired login from session (last authenticated ",login.getLastAuthenticated(),"); this should cause a challenge to be sent to make the browser/user re-authenticate" );
		return null;
	}

	public static NtlmLogin createInstance(NtlmConfig ntlmConf, ActiveDirectoryType type, ClientCertificate certificate, NtlmPasswordAuthentication[] ntlm, Principal knownPrincipal, long loginDuration) {
		ResolvedUserWithPrincipal resolved = resolveUserWithPrincipal( ntlmConf, type, knownPrincipal, ntlm );
		return new NtlmLogin( resolved.getUserName(),
				resolved.getPrincipal(),
				certificate,
				new Date(),
				loginDuration,
				ntlm
			);
	}
	/**
	 * Returns the login itself if it is already an NtlmLogin; otherwise builds a new NtlmLogin
	 * from its user name and password.
	 */
	public static NtlmLogin getLogin(NtlmConfig ntlmConf, ActiveDirectoryType type, TractionRequest req, Login<?> login) {
		if (login instanceof NtlmLogin) {
			Debug.auth.println( "NtlmLogin.getLogin: returning login ", login );
			return ((NtlmLogin) login);
		}

		Debug.auth.println( "NtlmLogin.getLogin: simulating login for ", login.getUsername(), " (", login.getPrincipal(), ")" );

		NtlmPasswordAuthentication[] ntlm;
		String[] defaultDomains = ArrayUtils.nullToEmpty( ntlmConf.getDefaultDomains() );
		String username = login.getUsername();
		// Only the first backslash splits the domain from the user name.
		int slashIndex = username.indexOf('\\');

		if (slashIndex != -1) { //DOMAIN\\userName
			String domain = username.substring(0, slashIndex);
			username = username.substring(slashIndex+1);
			if ( isDefaultDomain( domain, defaultDomains ) ) {
				login.setUsername( username );
			}
			ntlm = new NtlmPasswordAuthentication[] { new NtlmPasswordAuthentication(domain, removeDomainFromUsername( username, domain ), login.getPassword() != null ? new String(login.getPassword()) : "") };
		}
		else { // userName
			// With no default domains this array is empty, so resolution returns Visitor even if
			// the login had a principal.
			ntlm = new NtlmPasswordAuthentication[defaultDomains.length];
			for (int x = 0; x < defaultDomains.length; x++) {
				ntlm[x] = new NtlmPasswordAuthentication(defaultDomains[x], removeDomainFromUsername( username, defaultDomains[x] ), login.getPassword() != null ? new String(login.getPassword()) : "");
			}
		}

		ResolvedUserWithPrincipal resolved = resolveUserWithPrincipal( ntlmConf, type, login.getPrincipal(), ntlm );
		// The result has no last-authenticated date and, through the four-argument constructor, no
		// credentials, so getPassword returns null.
		return new NtlmLogin(
				resolved.getUserName(),
				resolved.getPrincipal(),
				login.getClientCertificate(),
				null
			);
	}

	private static final String removeDomainFromUsername(String userName, String domain) {
		if (userName == null || domain == null) return userName;
		// The prefix match is case-sensitive, unlike isDefaultDomain.
		if (userName.startsWith(domain + "\\")) {
			String newname = userName.substring(domain.length()+1);
			Debug.auth.println("Testing login using " + newname + " instead of " + userName);
			return newname;
		}

		return userName;
	}

	/**
	 * Case-insensitive comparison; domain must be non-null.
	 */
	private static final boolean isDefaultDomain(String domain, String[] defaultDomains) {
		for( String defaultDomain : defaultDomains) {
			if (domain.equalsIgnoreCase( defaultDomain )) {
				return true;
			}
		}
		return false;
	}

	private NtlmPasswordAuthentication[] ntlm;
	
	protected NtlmLogin() {}
	private NtlmLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated) {
		// Delegates with duration -99 and an empty credential array.
		this( username, principal, certificate, lastAuthenticated, -99L, new NtlmPasswordAuthentication[0] );
	}
	private NtlmLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated, long duration, NtlmPasswordAuthentication[] ntlm) {
		super( username, principal, certificate, lastAuthenticated, duration );
		this.ntlm = ntlm;
	}

	@Override
	public char[] getPassword() {
		// Only the first credential's password is exposed; none yields null.
		String pw = ntlm != null && ntlm.length > 0 ? ntlm[0].getPassword() : null;
		return pw != null ? pw.toCharArray() : null;
	}

	@Override
	public String getToken() {
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf( principal );
	}

	@Override
	public LoginKey<NtlmLogin> getLoginKey() {
		return new Key( this );
	}

	@Override
	public boolean mustRevalidateWhenLoadedFromSession() {
		return true;
	}

	/**
	 * returns cloned array
	 */
	public NtlmPasswordAuthentication[] getNtlm() {
		// After reset the field is null, and callers get an empty array instead.
		if (ntlm == null) {
			return new NtlmPasswordAuthentication[0];
		}
		// The array is copied, but the credential objects inside it are shared.
		return Arrays.copyOf( ntlm, ntlm.length );
	}

	public void reset() {
		// Afterwards getPassword returns null and keys built from this login cannot recreate it.
		ntlm = null;
	}
}
