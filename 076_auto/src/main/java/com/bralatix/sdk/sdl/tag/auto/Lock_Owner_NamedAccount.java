/*
 * Answers whether the owner of the current.Lock lock is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// NamedAccount on Owner on Lock(current)
public final class Lock_Owner_NamedAccount extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try	{
            return (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).isNamedAccount();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after a logged exception, so a missing lock or owner reads as
        // false.
        return false;
    }
}
