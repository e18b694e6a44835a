/*
 * Slide action node wrapping a Traction Permission; TractionActions creates one for each
 * permission URI it resolves. equals and hashCode depend only on the permission and ignore the
 * URI, and toString returns the permission's display name.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.admin.Permission;

import org.apache.slide.common.Uri;
import org.apache.slide.structure.ActionNode;

/**
 * Action node exposing a Traction permission.
 */
public final class TractionPermission extends ActionNode
{
    private static final long serialVersionUID = -851698665025742118L;

    /**
     * Must be non-null, since toString and hashCode dereference it; TractionActions only
     * constructs this with a found permission.
     */
    private Permission permission; 

    public TractionPermission( Uri uri, Permission permission )
    {
        super( uri.toString() );
        this.permission = permission;
    }

    @Override
    public final String toString()
    {
        return permission.getDisplayName();
    }

    @Override
    public final boolean equals( Object other )
    {
        if ( other instanceof TractionPermission )
        {
            return permission.equals( ( ( TractionPermission ) other ).permission );
        }
        return false;
    }
        
    @Override
    public final int hashCode()
    {
        return permission.hashCode();
    }

    public final Permission getTractionPermission()
    {
        return permission;
    }
}
