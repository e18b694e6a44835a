package com.bralatix.sdk.admin;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

import tsi.sdk.admin.principal.Principal_;

/**
 * Common implementation of basic functionality required for all {@link Login} implementations for
 * <a href="Authenticator.html">Authenticator</a> subclasses.
 */
public abstract class AbstractLogin<L extends AbstractLogin<L>> implements Login<L> {
    protected String username;
    protected ClientCertificate certificate;
    protected Principal principal;
    protected Date lastAuthenticated;

    /**
     * Common implementation of {@link LoginKey} through {@link AbstractLogin}.
     *
     * @param <L>
     */
    public static abstract class AbstractLoginKey<L extends AbstractLogin<L>> extends LoginKey<L> {
        /** Java serial version UID */
        private static final long serialVersionUID = 4395582609176627342L;

        private String username;
        private ClientCertificate certificate;
        private String principalEncoding;
        private Date lastAuthenticated;
        private long duration;

        /**
         * For deserialization and for extraction
         */
        public AbstractLoginKey() {
        }

        /**
         * For extraction, from a {@link Login} whose implementation is derived from {@link AbstractLogin}.
         *
         * @param login
         */
        public AbstractLoginKey(L login) {
            this.login = login;
            username = login.username;
            certificate = login.certificate;
            // Only the principal's encoding is stored, so the key stays serializable; copyTo
            // rebuilds the Principal from it.
            principalEncoding = login.principal != null ? login.principal.getEncoding() : null;
            lastAuthenticated = login.lastAuthenticated;
            // The duration travels with the key so remember-me and same-IP rules survive a round
            // trip through copyTo.
            duration = login.duration;
        }

        /**
         * Copies the values stored in this auxiliary key class over to a {@link Login} instance of the corresponding
         * type.
         *
         * @param login
         */
        protected void copyTo(L login) {
            login.username = username;
            login.certificate = certificate;
            // The principal is rebuilt from its encoding with a null first argument instead of
            // copying the original object.
            login.principal = Principal_.create(null, principalEncoding);
            login.lastAuthenticated = lastAuthenticated;
            login.duration = duration;
        }

        @Override public String getUsername() {
            return username;
        }
    }

    /**
     * Trivial tuple pairing a resolved user name with its Principal.
     */
    public static final class ResolvedUserWithPrincipal {
        private final String userName;
        private final Principal principal;

        // The visitor account can be resolved without contacting the user provider
        public static final ResolvedUserWithPrincipal visitor() {
            // Built from fixed values, so no user lookup is needed for the visitor.
            return new ResolvedUserWithPrincipal("Visitor", Principal_.visitor());
        }

        public ResolvedUserWithPrincipal(String userName, Principal principal) {
            this.userName = userName;
            this.principal = principal;
        }

        public final String getUserName() {
            return userName;
        }

        public final Principal getPrincipal() {
            return principal;
        }
    }

    public static final String getPasswordAsString(Login<?> login) {
        // Null-tolerant wrapper so callers need not check for a missing login first.
        if (login == null) {
            return null;
        }
        return login.getPasswordAsString();
    }

    /**
     * Time in minutes the login is to be valid. Negative values: -1: forever -2: same IP only -98: last directory
     * refresh to now (impersonation) -99: until the end of the session -100 until the end of the session, same IP only
     */
    protected long duration = -99;

    /** Default constructor */
    protected AbstractLogin() {
    }

    public AbstractLogin(String username, Principal principal, ClientCertificate certificate, Date lastAuthenticated,
            long duration) {
        this.username = username;
        this.principal = principal;
        this.certificate = certificate;
        this.lastAuthenticated = lastAuthenticated;
        this.duration = duration;
    }

    @Override public String toString() {
        return username;
    }

    /**
     * Whether the login is to be remembered beyond the current session
     *
     * @return true if the duration is -1 or -2
     */
    @Override
    public boolean isRememberMe() {
        // Only -1 and -2 outlive the session; -2 is forever but same IP only.
        return duration == -1 || duration == -2;
    }

    /**
     * Whether the login should only be valid when presented from the same IP address
     *
     * @return true if login is only valid when presented from the same IP address
     */
    @Override
    public boolean isOnlyIpAddress() {
        // -2 and -100 are the two same-IP-only variants, for forever and for the session
        // respectively.
        return duration == -2 || duration == -100;
    }

    /**
     * Get the user name from the Login
     *
     * @return the user name
     */
    @Override
    public final String getUsername() {
        return username;
    }

    /**
     * Password in plaintext. Note that this may not always be available depending on the user
     * directory implementation.
     * 
     * This version always returns an empty char array ({@link ArrayUtils#EMPTY_CHAR_ARRAY}). 
     *
     * @return password in plaintext
     */
    @Override
    public char[] getPassword() {
        // Returns a shared empty array, so callers must not rely on being able to clear it in
        // place.
        return ArrayUtils.EMPTY_CHAR_ARRAY;
    }

    /**
     * Authorization token, if applicable. Note that this may not always be available depending on
     * the user directory implementation.
     * 
     * This implementation always returns null.
     *
     * @return token in plaintext
     */
    @Override
    public String getToken() {
        return null;
    }

    /**
     * Deliberately does nothing here; use forceSetUsername to change the stored name.
     */
    @Override
    public void setUsername(String username) {
    }

    /**
     * Sets the user name without making secondary considerations, like looking up the actual 
     * user name in a user provider; this
     * method just takes the name argument and sets the corresponding field.
     * @param username
     */
    public void forceSetUsername(String username) {
        this.username = username;
    }

    /**
     * Client certificate passed to Traction. Note that this may not always be available.
     *
     * @return a client certificate
     */
    @Override
    public final ClientCertificate getClientCertificate() {
        return certificate;
    }

    /**
     * Get the Principal for this login
     *
     * @return principal associated with this login
     */
    @Override
    public final Principal getPrincipal() {
        return principal;
    }

    @Override
    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    /**
     * Set the last authenticated time for the login
     *
     * @param lastAuthenticated
     */
    @Override
    public final void setLastAuthenticated(Date lastAuthenticated) {
        this.lastAuthenticated = lastAuthenticated;
    }

    /**
     * Time the user successfully logged in to the system.
     *
     * @return date when the user was last authenticated
     */
    @Override
    public final Date getLastAuthenticated() {
        return lastAuthenticated;
    }

    /**
     * Time in minutes the login is to be valid. Negative values: -1: forever -2: same IP only -98: last directory
     * refresh to now (impersonation) -99: until the end of the session -100 until the end of the session, same IP only
     *
     * @return the duration
     */
    @Override
    public final long getDuration() {
        return duration;
    }

    /**
     * Time in minutes the login is to be valid. Negative values: -1: forever -2: same IP only -98: last directory
     * refresh to now (impersonation) -99: until the end of the session -100 until the end of the session, same IP only
     *
     * @param duration the duration
     */
    @Override
    public final void setDuration(long duration) {
        this.duration = duration;
    }
}
