/*
 * Boolean tag asking whether the current journal request's list is read-only for the scope's
 * context, defaulting to false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_List_ReadOnly extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().getList().isReadOnly(scope.getContext());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
        // A false result cannot tell a writable list from an unreadable one; the logged warning is
        // the only sign of failure.
        return false;
    }
}
