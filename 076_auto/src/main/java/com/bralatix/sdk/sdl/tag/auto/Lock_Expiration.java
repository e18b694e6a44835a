/*
 * Supplies to DateTag the expiration date of the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

// Expiration on Lock(current)
public final class Lock_Expiration extends DateTag
{
    protected final Date getDate(Scope scope)
    {
        try	{
            return ((Lock) scope.getVariable("current.Lock", Lock.class)).getExpiration();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This null is returned after any logged failure, so DateTag gets no date for a missing
        // lock.
        return null;
    }
}
