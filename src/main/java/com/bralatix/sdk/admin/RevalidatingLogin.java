/*
 * Base for logins that are always re-checked when restored from a session. getRevalidatedLogin has
 * the subclass build a copy and keeps it only if AbstractAuthenticator.skipVerify accepts it
 * within the given session update interval.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

public abstract class RevalidatingLogin<L extends RevalidatingLogin<L>> extends AbstractLogin<L>
{
    protected RevalidatingLogin()
    {        
    }

    
    public RevalidatingLogin
    (
        final String username,
        final Principal principal,
        final ClientCertificate clientCertificate,
        final Date lastAuthenticated,
        final long sessionUpdateInterval
    )
    {
        super(username, principal, clientCertificate, lastAuthenticated, sessionUpdateInterval);
    }

    
    @Override
    public final boolean mustRevalidateWhenLoadedFromSession()
    {
        return true;
    }

    
    /**
     * Returns the fresh copy when verification can be skipped and null otherwise. A null result
     * means the session login is dropped and the user must authenticate again. skipVerify checks
     * the copy, not this instance, and the copy is what gets returned.
     */
    public final L getRevalidatedLogin(final TractionRequest req, final long sessionUpdateInterval)
    {
        final L login = createCopyForRevalidation(req);
        
        if (AbstractAuthenticator.skipVerify(req, login, sessionUpdateInterval))
        {
            Debug.auth.println(getClass().getSimpleName(), ".getRevalidatedLogin: re-using unexpired login from session");
            return login;
        }
        else
        {
            Debug.auth.println
            (
                getClass().getSimpleName(),
                ".getRevalidatedLogin: discarding expired login from session (last authenticated ",
                login.getLastAuthenticated(),
                "); this should cause a challenge to be sent to initiate re-authentication"
            );
                    
            return null;
        }
    }
    

    /**
     * Builds the copy that getRevalidatedLogin checks; the current request is available for
     * building it.
     */
    protected abstract L createCopyForRevalidation(final TractionRequest req);
}
