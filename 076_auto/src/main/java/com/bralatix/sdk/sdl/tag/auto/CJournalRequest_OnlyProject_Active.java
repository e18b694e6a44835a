/*
 * Boolean tag reporting whether the current journal request's only project is active; false when
 * the request or project is null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_OnlyProject_Active extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().getOnlyProject().isActive();
        }
        catch (NullPointerException e)
        {
            // A null only project makes isActive throw, which is logged here.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
