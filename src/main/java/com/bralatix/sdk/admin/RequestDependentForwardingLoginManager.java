/*
 * Forwards every login operation to another LoginManager, chosen for each request by
 * getDelegateForRequest, so different requests can use different login handling. The delegate is
 * chosen again on every call. findLogin, promptLogin, setLogin and removeLogin for one request
 * therefore reach the same delegate only if getDelegateForRequest answers consistently for that
 * request.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

public abstract class RequestDependentForwardingLoginManager extends AbstractLoginManager
{
    public RequestDependentForwardingLoginManager(final UserDirectory manager, final String name)
    {
        super(manager, name);
    }

    
    /**
     * Each method below calls the returned delegate directly, so a null return throws
     * NullPointerException. Only the request is passed in, so the choice can depend only on
     * request data.
     */
    public abstract LoginManager getDelegateForRequest(final TractionRequest req);


    @Override
    public Login<?> createLogin
    (
        final TractionRequest req,
        final String userName,
        final char[] password,
        final ClientCertificate certificate
    )
    {
        return getDelegateForRequest(req).createLogin(req, userName, password, certificate);
    }
    
    
    @Override
    public boolean keepLogin
    (
        final TractionRequest req,
        final TractionResponse res,
        final User user
    )
    {
        return getDelegateForRequest(req).keepLogin(req, res, user);
    }


    @Override
    public Login<?> findLogin
    (
        final TractionRequest req,
        final TractionResponse res
    )
    
        throws UserDirectoryException,
               ViewCompleteException,
               MessageException
    {
        return getDelegateForRequest(req).findLogin(req, res);
    }


    @Override
    public void promptLogin
    (
        final TractionRequest req,
        final TractionResponse res,
        final Login<?> login,
        final FormattedMessage loginMessage,
        final String afterLoginURL
    )
    
        throws UserDirectoryException,
               IOException
    {
        getDelegateForRequest(req).promptLogin(req, res, login, loginMessage, afterLoginURL);
    }


    @Override
    public void setLogin
    (
        final TractionRequest req,
        final TractionResponse res,
        final Login<?> login,
        final long cacheTime
    )
    
        throws UserDirectoryException,
               IOException,
               UnsupportedOperationException
    {
        getDelegateForRequest(req).setLogin(req, res, login, cacheTime);
    }


    @Override
    public void removeLogin
    (
        final TractionRequest req,
        final TractionResponse res
    )
    
        throws UserDirectoryException,
               IOException,
               ViewCompleteException
    {
        getDelegateForRequest(req).removeLogin(req, res);
    }
}
