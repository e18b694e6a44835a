package core.traction.sdk.security;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import tsi.sdk.TractionSecurityManager_;

/**
 * Edit permission levels that are testable without looking at the target entry itself.
 */
public enum EditPermissionLevel
{
    /**
     * Constants are in ascending order of privilege; each level includes the abilities of those
     * below it.
     */
    NONE,
    OWN,
    GENERAL,
    LOCKED;
    
    /**
     * Get the highest edit permission level the user has in the given project.
     * @param project project
     * @param security security manager
     * @return permission level
     */
    public final static EditPermissionLevel get( Project project, TractionSecurityManager_ security )
    {
        // Checked from highest to lowest so the strongest granted permission wins.
        if ( security.checkPermissionQ( project, Permission.EDIT_LOCKED ) )
        {
            return LOCKED;
        }
        else if ( security.checkPermissionQ( project, Permission.EDIT ) )
        {
            return GENERAL;
        }
        else if ( security.checkPermissionQ( project, Permission.EDIT_OWN ) )
        {
            return OWN;
        }
        else
        {
            return NONE;
        }
    }
    
    /**
     * True for every level except NONE.
     */
    public final boolean canEditOwn()
    {
        switch ( this )
        {
        case OWN:
        case GENERAL:
        case LOCKED:
            return true;
        default:
            return false;
        }
    }
    
    public final boolean canEdit()
    {
        switch ( this )
        {
        case GENERAL:
        case LOCKED:
            return true;
        default:
            return false;
        }
    }
    
    public final boolean canEditLocked()
    {
        switch ( this )
        {
        case LOCKED:
            return true;
        default:
            return false;
        }
    }
}
