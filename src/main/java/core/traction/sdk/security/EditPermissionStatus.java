package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.InactiveProjectMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;
import tsi.sdk.TractionSecurityManager_;

/**
 * Decision options for editing an existing entry.
 */
public enum EditPermissionStatus 
{
    /**
     * Edits are permitted.
     */
    ALLOWED,
    
    /**
     * Project is invalid or not visible to the user.
     */
    INVISIBLE_OR_INVALID_PROJECT,
    
    /**
     * Entry is invalid or not visible to the user.
     */
    INVISIBLE_OR_INVALID_ENTRY,
    
    /**
     * Insufficient permission in the project to support the editing action.
     */
    NO_EDIT_PERMISSION_IN_PROJECT,
    
    /**
     * Entry is marked as edit-locked, user does not have permission to edit locked entries.
     */
    LOCKED,
    
    /**
     * User only has EDIT-OWN and is not the original entry's creator.
     */
    EDIT_OWN_ONLY_NOT_ORIGINAL_AUTHOR,
    
    /**
     * Edit failed because the project is inactive.
     */
    INACTIVE_PROJECT,
    
    /**
     * Edit failed because of a read only project.
     */
    READ_ONLY_PROJECT,
    
    /**
     * Entry does not exist.
     */
    NO_SUCH_ENTRY,
    
    /**
     * Entry type is not a type that can be edited.
     */
    UNEDITABLE_RECORD_TYPE;
    
    public final boolean isAllowed()
    {
        return ( this == ALLOWED );
    }
    
    public final void throwException ( TractionSecurityManager_ security, TractionId id )
    throws AuthenticationException
    {
        if ( isAllowed() )
        {
            return;
        }
        
        // Login exceptions are tried first; a status with neither a login nor another exception
        // returns without throwing.
        LoginException lxcp = getLoginException( security.getUser(), id );
        if ( lxcp != null )
        {
            throw SecurityExceptionUtil.authenticationException( lxcp );
        }
        else
        {
            // Runtime exceptions are unchecked, so these propagate without appearing in the throws
            // clause.
            TractionRuntimeException uxcp = getOtherException( id );
            if ( uxcp != null )
            {
                throw uxcp;
            }
        }
    }
    
    /**
     * If applicable, get the login exception corresponding to this decision result.
     * @return exception, or null if this result is not reported as a login exception
     */
    private final LoginException getLoginException ( User user, TractionId id )
    throws AuthenticationException
    {
        switch ( this )
        {
        case INVISIBLE_OR_INVALID_PROJECT:
            // Every login exception is built from the user's default login, not the user object
            // itself.
            return LoginExceptionUtil.projectAccessDeniedException( SecurityExceptionUtil.getDefaultLogin( user ) );
        case INVISIBLE_OR_INVALID_ENTRY:
             return LoginExceptionUtil.entryAccessDeniedException( SecurityExceptionUtil.getDefaultLogin( user ), id );
        case NO_EDIT_PERMISSION_IN_PROJECT:
            return LoginExceptionUtil.editEntryNotPermittedException( SecurityExceptionUtil.getDefaultLogin( user ), id );
        case LOCKED:
            return LoginExceptionUtil.editLockedEntryNotPermittedException( SecurityExceptionUtil.getDefaultLogin( user ), id );
        case EDIT_OWN_ONLY_NOT_ORIGINAL_AUTHOR:
            return LoginExceptionUtil.editOtherAuthorEntryNotPermittedException( SecurityExceptionUtil.getDefaultLogin( user ), id );
        default:
            return null;
        }
    }
    
    private final TractionRuntimeException getOtherException ( TractionId id )
    {
        switch ( this )
        {
        case INACTIVE_PROJECT:
            return new InactiveProjectMessageException ( i18n.core( "editentry_target_project_inactive_message",
                                              new String[] { id.getProject().getName() } ) );
        case READ_ONLY_PROJECT:
            return SecurityExceptionUtil.genericTargetReadOnlyException( id.getProject() );
        case NO_SUCH_ENTRY:
            return SecurityExceptionUtil.noSuchEntryException( id );
        case UNEDITABLE_RECORD_TYPE:
            return SecurityExceptionUtil.ineligibleEntryEditException( id );
        default:
            return null;
        }
    }
}
