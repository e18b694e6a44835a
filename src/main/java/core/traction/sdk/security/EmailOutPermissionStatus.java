package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

/**
 * Discrete options for {@link EmailOutPermission}.
 */
public enum EmailOutPermissionStatus
{
    /**
     * Permission is granted.
     */
    ALLOWED,
    
    /**
     * The user does not have the requisite permission to use email out.
     */
    NO_EMAIL_OUT_PERMISSION,
    
    /**
     * The user is a visitor and email out is not permitted for visitors.
     */
    VISITOR_DENIED_EMAIL_OUT,
    
    /**
     * Outgoing email is disabled on the server.
     */
    OUTGOING_EMAIL_DISABLED;
    
    /**
     * If allowed, this is permitted use-case.
     * @return see description
     */
    public final boolean isAllowed()
    {
        if ( this == ALLOWED )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * In no-permission cases, throw the corresponding exception.
     * @param user user that should be included in the message
     * @param serverAdminQ whether the user is a server administrator
     * @throws AuthenticationException if the user lacks permission
     * @throws MessageException if outgoing email is disabled
     */
    public final void throwException( User user, boolean serverAdminQ )
    throws AuthenticationException, MessageException
    {
        // Every status except ALLOWED throws; ALLOWED falls through to the default and returns.
        switch ( this )
        {
            case NO_EMAIL_OUT_PERMISSION:
                throw SecurityExceptionUtil.operationNotPermittedException( user );
            case VISITOR_DENIED_EMAIL_OUT:
                throw SecurityExceptionUtil.visitorEmailOutNotPermittedException( user );
            case OUTGOING_EMAIL_DISABLED:
                // The user is not passed here; only admin status shapes the disabled-email
                // exception.
                throw SecurityExceptionUtil.outgoingEmailDisabledException( serverAdminQ );
            default:
                return;
        }
    }
}
