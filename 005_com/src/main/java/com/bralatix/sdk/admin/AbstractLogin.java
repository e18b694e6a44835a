/*
 * Holds a login's user name, principal, client certificate, last authentication time and a numeric
 * duration code, and exposes them through the Login interface. The nested key takes a snapshot of
 * these fields and can write them back into another login. It carries the principal as its
 * encoding string rather than as the object. The duration code alone decides both isRememberMe and
 * isOnlyIpAddress, so changing which numbers are used changes both checks.
 */
package com.bralatix.sdk.admin;

import java.util.Date;

import tsi.sdk.admin.principal.Principal_;

public abstract class AbstractLogin<L extends AbstractLogin<L>> implements Login<L> {
	protected String                                           username;
	protected ClientCertificate                                certificate;
	protected Principal                                        principal;
	protected Date                                             lastAuthenticated;

	/**
	 * Fields are copied when the key is built, so later changes to the login are not seen by the
	 * key. copyTo rebuilds the principal from the stored encoding with Principal_.create, so the
	 * restored login gets a new principal object rather than the original one.
	 */
	public abstract static class AbstractLoginKey<L extends AbstractLogin<L>> extends LoginKey<L> {
		private static final long    serialVersionUID   = 4395582609176627342L;
		private String               username;
		private ClientCertificate    certificate;
		private String               principalEncoding;
		private Date                 lastAuthenticated;
		private long                 duration;
		public AbstractLoginKey(L login) {
			this.login = login;
			username = login.username;
			certificate = login.certificate;
			// A null principal is stored as a null encoding instead of failing here.
			principalEncoding = login.principal != null ? login.principal.getEncoding() : null;
			lastAuthenticated = login.lastAuthenticated;
			duration = login.duration;
		}
		protected void copyTo(L login) {
			login.username = username;
			login.certificate = certificate;
			login.principal = Principal_.create(null, principalEncoding);
			login.lastAuthenticated = lastAuthenticated;
			login.duration = duration;
		}
		@Override
		public String getUsername() {
			return username;
		}
	}

	public static final class ResolvedUserWithPrincipal {

		/**
		 * Returns the dummy user name and principal used for visitors (that
		 * have not logged in).
		 */
		public static final ResolvedUserWithPrincipal visitor() {
			return new ResolvedUserWithPrincipal("Visitor", Principal_.visitor());
		}

		private final String     userName;
		private final Principal  principal;

		public ResolvedUserWithPrincipal(String userName, Principal principal) {
			this.userName = userName;
			this.principal = principal;
		}

		/**
		 * Returns the object model user name.
		 * This method may return {@code null}.
		 */
		public final String getUserName() {
			return userName;
		}

		/**
		 * Returns the principal for this user.
		 */
		public final Principal getPrincipal() {
			return principal;
		}
	}

	/**
	 * Returns null when either the login or its password is null; otherwise builds a new String
	 * from the password characters.
	 */
	public static final String getPasswordAsString(Login<?> login) {
		if(login==null)
			return null;
		char[] pw = login.getPassword();
		if(pw==null)
			return null;
		return String.valueOf(pw);
	}

	/**
	 * The default of -99 makes both isRememberMe and isOnlyIpAddress return false.
	 */
	protected long                                             duration          = -99;
	protected AbstractLogin() {
	}
	public AbstractLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated, long duration) {
		this.username = username;
		this.principal = principal;
		this.certificate = certificate;
		this.lastAuthenticated = lastAuthenticated;
		this.duration = duration;
	}
	@Override
	public String toString() {
		return username;
	}
	@Override
	public boolean isRememberMe() {
		// Both -1 and -2 count as remember-me, and -2 is the one code for which both this check
		// and isOnlyIpAddress return true.
		return duration == -1 || duration == -2;
	}
	@Override
	public boolean isOnlyIpAddress() {
		// -100 marks IP-address-only without remember-me.
		return duration == -2 || duration == -100;
	}
	@Override
	public final String getUsername() {
		return username;
	}
	@Override
	public void setUsername(String username) {
		//no-op
	}
	/**
	 * setUsername ignores its argument, so outside the constructors and copyTo this is the public
	 * way to change the stored user name.
	 */
	public void forceSetUsername(String username) {
		this.username = username;
	}
	@Override
	public final ClientCertificate getClientCertificate() {
		return certificate;
	}
	@Override
	public final Principal getPrincipal() {
		return principal;
	}
	@Override
	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}
	@Override
	public final void setLastAuthenticated(Date lastAuthenticated) {
		this.lastAuthenticated = lastAuthenticated;
	}
	@Override
	public final Date getLastAuthenticated() {
		return lastAuthenticated;
	}
	@Override
	public final long getDuration() {
		return duration;
	}
	@Override
	public final void setDuration(long duration) {
		this.duration = duration;
	}
}
