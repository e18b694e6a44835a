/*
 * Answers whether the owner of the current.Lock lock is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Active on Owner on Lock(current)
public final class Lock_Owner_Active extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try	{
            return (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).isActive();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // A missing lock or a lock without an owner is logged and reported as inactive.
        return false;
    }
}
