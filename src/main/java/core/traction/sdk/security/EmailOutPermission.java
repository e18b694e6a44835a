package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.Permission;

import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.sdk.Server_;
import tsi.sdk.TractionSecurityManager_;

/**
 * Testing for permission to send emails to endpoints outside the Traction system.
 */
public final class EmailOutPermission
{
    /**
     * Security manager related to this permission instance.
     */
    private final TractionSecurityManager_ security;
    
    /**
     * Quick test whether email out permission is granted.
     * @param security security manager
     * @return true if permission is granted
     */
    public final static boolean checkQ ( TractionSecurityManager_ security )
    {
        return getInstance( security ).checkQ();
    }
    
    /**
     * Exception-based computation.  See {@link #checkQ(TractionSecurityManager_)}.
     * @param security security manager
     * @throws AuthenticationException if permission is not granted
     * @throws MessageException if outgoing email is disabled
     */
    public final static void checkX ( TractionSecurityManager_ security )
    throws AuthenticationException, MessageException
    {
        getInstance( security ).checkX();
    }
    
    /**
     * Create an instance for the given security manager.
     * @param security security manager
     * @return instance
     */
    private final static EmailOutPermission getInstance( TractionSecurityManager_ security )
    {
        return new EmailOutPermission( security );
    }
    
    /**
     * A null security manager fails here, before any permission check can dereference it.
     */
    private EmailOutPermission ( TractionSecurityManager_ security )
    {
        Objects.requireNonNull( security, "security manager" );
        this.security = security;
    }
    
    /**
     * See {@link #checkQ(TractionSecurityManager_)}.
     * @return permission
     */
    private final boolean checkQ()
    {
        return getStatus().isAllowed();
    }
    
    /**
     * See {@link #checkX(TractionSecurityManager_)}.
     * @throws AuthenticationException see {@link EmailOutPermissionStatus#throwException(com.bralatix.sdk.User, boolean)}
     * @throws MessageException see {@link EmailOutPermissionStatus#throwException(com.bralatix.sdk.User, boolean)}
     */
    private final void checkX()
    throws AuthenticationException, MessageException
    {
        // Server admin status is passed so the disabled-email message can differ for admins.
        getStatus().throwException( security.getUser(), security.checkServerAdminQ() );
    }
    
    /**
     * Get the result of the permission test.
     * @return result
     */
    private final EmailOutPermissionStatus getStatus()
    {
        // The permission grant is checked first, so users without it always get
        // NO_EMAIL_OUT_PERMISSION, even if email is disabled server-wide.
        if ( security.checkPermissionQ( Permission.EMAIL_OUT ) )
        {
            // The visitor restriction comes before the server setting, so a visitor is told about
            // their own restriction rather than a disabled server.
            if ( emailOutProhibitedForVisitor() )
            {
                return EmailOutPermissionStatus.VISITOR_DENIED_EMAIL_OUT;
            }
            else if ( !Server_.getInstance().checkOutgoingEmailEnabledQ() )
            {
                return EmailOutPermissionStatus.OUTGOING_EMAIL_DISABLED;
            }
            else
            {
                return EmailOutPermissionStatus.ALLOWED;
            }
        }
        else
        {
            return EmailOutPermissionStatus.NO_EMAIL_OUT_PERMISSION;
        }
    }
    
    /**
     * True if the user is a visitor and the server does not allow email out for visitors.
     * @return see desc
     */
    private final boolean emailOutProhibitedForVisitor()
    {
        // Non-visitors never hit the server setting; both conditions are needed to prohibit.
        if ( security.getUser().isVisitor()
            && !ServerAdmin.getServerDataInterpreter().getAllowVisitorEmailOut() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
