/*
 * Shared base for authenticators. It reads per-directory settings for owner logins, visitor logins
 * and the verification cache time, and it provides helpers that subclasses call while verifying a
 * login. verifyLoginBasic runs the common pre-checks and tells the subclass whether it must still
 * check credentials. The record methods and onVerifyLoginFailed report each attempt to the server
 * configuration. A static clear-caches date, shared by every instance, lets any caller force every
 * cached login to be verified again.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import tsi.auth.pluggable.SecureAuthBypass;
import tsi.util.ThreadUtil;

public abstract class AbstractAuthenticator extends SimpleUserDirectoryComponent implements Authenticator
{
    /**
     * Twelve hours, or 43,200,000 ms, used when the directory configuration has no
     * authenticator_cache_time value.
     */
    public static final long DEFAULT_AUTH_CACHE_TIME_MS = TimeUnit.HOURS.toMillis(12);
    public static final String ALLOW_OWNER = "authenticator_allow_owner";
    public static final String ALLOW_VISITOR = "authenticator_allow_visitor";
    public static final String CACHE_TIME = "authenticator_cache_time";
    
    /**
     * One timestamp for the whole class, so onClearCaches affects the logins of every
     * authenticator, and volatile makes a new value visible to all threads. It starts at
     * class-load time.
     */
    private static volatile Date lastClearCaches = new Date();
    
    /**
     * Returns true only when the login was authenticated less than cacheTimeout ms before the
     * request date and also after the last cache clear. With the 12-hour default, a login verified
     * 2 hours ago is skipped if caches were cleared 5 hours ago, but it is verified again if they
     * were cleared 1 hour ago. A null login or a null last-authenticated date gives false.
     */
    public static final boolean skipVerify(TractionRequest req, Login<?> login, long cacheTimeout)
    {
        if (login == null)
        {
            return false;
        }
        
        Date lastVerify = login.getLastAuthenticated();
        
        if (lastVerify == null)
        {
            return false;
        }
        
        Date now = req.getTodaysDate();
        
        // Both comparisons are strict, so an age equal to cacheTimeout, or a clear at the exact
        // verify time, forces verification.
        if (now.getTime() - lastVerify.getTime() < cacheTimeout)
        {
            /*  at this point our server thinks the login is fine. anyone (self or
             *  anyone else) can clear the cache time out though moving the 
             *  clear cache date. if that date is newer than the verify date
             *  we have to verify the login. 
             */
            if (lastClearCaches.getTime() < lastVerify.getTime())
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static final void onClearCaches()
    {
        lastClearCaches = new Date();
    }
    
    private final boolean allowOwner;
    private final boolean allowVisitor;
    private final long cacheTimeMs;
    
    /**
     * The settings are read once from the directory configuration and kept for the life of the
     * instance. Both login flags default to true.
     */
    public AbstractAuthenticator(final UserDirectory directory, final String name)
    {
        super(directory, name);
        this.allowOwner = SimpleProperties.loadBoolean(directory.getConfiguration(), ALLOW_OWNER, true);
        this.allowVisitor = SimpleProperties.loadBoolean(directory.getConfiguration(), ALLOW_VISITOR, true);
        
        this.cacheTimeMs = SimpleProperties.loadLong(directory.getConfiguration(), 
            CACHE_TIME, DEFAULT_AUTH_CACHE_TIME_MS);
    }
    
    @Override
    public boolean getAllowOwnerLogin()
    {
        return this.allowOwner;
    }
    
    @Override
    public boolean getAllowVisitorLogin() 
    { 
        return this.allowVisitor; 
    }
    
    @Override
    protected final String getDefaultName()
    {
        return "authenticator";
    }
    
    /**
     * Returns silently when there is no principal or no user. Only named accounts go to the user's
     * own check, which may throw to reject the login.
     */
    protected final void checkAuthenticateX(final TractionRequest req, final Login<?> login) throws UserDirectoryException
    {
        Principal principal = login.getPrincipal();
        
        if (principal == null)
        {
            return;
        }
        
        User loginUser = principal.getTractionUser();
        
        if (loginUser == null)
        {
            return;
        }
        
        if (loginUser.isNamedAccount())
        {
            loginUser.checkAuthenticationEnabledX(req, login, this);
        }
    }
    
    public final boolean skipVerify(TractionRequest req, Login<?> login)
    {
        return skipVerify(req, login, this.cacheTimeMs);
    }
    
    /**
     * Builds a bad-credentials exception and records it as a failed attempt, then returns it for
     * the caller to throw.
     */
    protected final UserDirectoryException recordFailedAuthenticationAttemptException(final TractionRequest req, final Login<?> login)
    {
        UserDirectoryException e = new UserDirectoryException(null, this, SecurityViolationType.BadCredentials.getMessage());
        recordFailedAuthenticationAttemptException(req, login, e);
        return e;
    }
    
    protected final void onVerifyLoginFailed(final TractionRequest req, final Login<?> login) throws UserDirectoryException
    {
        Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: login failed for user ", login.getUsername());
        throw recordFailedAuthenticationAttemptException(req, login);
    }
    
    protected final void recordFailedAuthenticationAttemptException(final TractionRequest req, final Login<?> login, UserDirectoryException e)
    {
        // Nothing is recorded for a directory that is not in use, such as one under test.
        if (getUserDirectory().isForUse())
        {
            final ServerConfiguration serverConfig = ServerConfiguration.getInstance();
            serverConfig.recordAuthenticationAttempt(req, login, e);
        }
    }
    
    protected final void recordSuccessfulAuthenticationAttempt(final TractionRequest req, final Login<?> login)
    {
        if (getUserDirectory().isForUse())
        {
            final ServerConfiguration serverConfig = ServerConfiguration.getInstance();
            serverConfig.recordAuthenticationAttempt(req, login, null);
        }
    }
    
    /**
     * True means the login is accepted without a credential check, false means the subclass must
     * still verify the credentials, and an exception means the login is rejected. A cached
     * verification or the exact username Visitor is accepted before the password is looked at.
     */
    protected final boolean verifyLoginBasic(final TractionRequest req, final TractionResponse res, final Login<?> login, final Class<? extends Login<?>> allowLoginType) throws UserDirectoryException
    {
        if (login == null)
        {
            Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: no Login supplied");
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
        }
        
        if (skipVerify(req, login))
        {
            Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: skipping verification");
            return true;
        }
        
        if ("Visitor".equals(login.getUsername()))
        {
            Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: Visitor");
            return true;
        }
        
        // A bypass-key password is rejected here, after a thread dump is written to the log, and
        // is never passed on to the subclass.
        if (SecureAuthBypass.isKey(login.getPasswordAsString()))
        {
            Debug.logWarning(getClass().getSimpleName()+ ".verifyLogin: appear to be using webdav key");
            ThreadUtil.dumpThreads(Debug.log);
            throw new UserDirectoryException(null, this, SecurityViolationType.SecureAuthBypassKeyPassword.getMessage());
        }
        
        // This check comes before the null-username check, so a login of the allowed type is
        // accepted even when it has no username.
        if (allowLoginType != null && allowLoginType.isInstance(login))
        {
            return true;
        }
        
        final String userName = login.getUsername();
        
        if (userName == null)
        {
            Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: login username == null");
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
        }
        
        return false;
    }
}
