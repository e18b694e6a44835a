/*
 * Boolean tag that first takes getLatest of the traction id, reached from the
 * "current.PageNameOperation" scope variable via getName, then asks that result isCurrent; both
 * calls get the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Name_TractionId_Latest_Current extends BooleanTag
{
    public PageNameOperation_Name_TractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            return (scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
        // A null latest value throws in the chain and, like other runtime failures, ends here as
        // false.
        return false;
    }
}
