package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Sets the current <code>User</code> as the <code>User</code> of the current <code>Principal</code>,
 * if that <code>Principal</code> has an associated live Traction <code>User</code>.
 * 
 * @sdl.tag name="Principal.User"
 */
public class PrincipalUser extends BooleanScopeTag
{
    public PrincipalUser(Configuration config)
    {
        super(config);
    }

    public boolean isTrue(final Scope scope)
    {
        final Principal p = UserPrincipal.getCurrentPrincipal(scope);
        
        if (p != null)
        {
            final User user = p.getTractionUser();
            
            // Only a valid user replaces the current user; otherwise the scope is left unchanged
            // and the tag is false.
            if (user != null && user.isValid())
            {
                scope.setCurrentUser(user);
                return true;
            }
        }
        
        return false;
    }

}
