/*
 * Reports isActive of the project returned by getContainingProject for the scope's
 * "current.Principal", and false when either step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Principal_ContainingProject_Active extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project entity = obj.getContainingProject();
                // A null containing project throws NullPointerException here, handled the same way
                // as a null principal.
                return entity.isActive();

        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
