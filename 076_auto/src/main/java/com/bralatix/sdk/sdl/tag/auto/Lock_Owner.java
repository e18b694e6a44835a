/*
 * Supplies to UserTag the owner of the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

// Owner on Lock(current)
public final class Lock_Owner extends UserTag
{
    protected final User getUser(Scope scope)
    {
        try	{
            return ((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after logging; a missing or mistyped lock yields no user rather
        // than an exception.
        return null;
    }
}
