/*
 * Boolean tag returning isEntryUnlocked for the latest value of the traction id reached from scope
 * variable "current.PageNameOperation"; getLatest and the test both take the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Name_TractionId_Latest_EntryUnlocked extends BooleanTag
{
    public PageNameOperation_Name_TractionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            // The NullPointerException catch has to come before the RuntimeException one, since it
            // is a subclass and Java rejects the reverse order as unreachable.
            return (scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
        return false;
    }
}
