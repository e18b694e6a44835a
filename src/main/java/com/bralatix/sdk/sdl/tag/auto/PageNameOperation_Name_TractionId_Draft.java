/*
 * Boolean tag that tests isDraft, with the scope's context, on the traction id of the name of the
 * scope variable "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Name_TractionId_Draft extends BooleanTag
{
    public PageNameOperation_Name_TractionId_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            return (scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().isDraft(scope.getContext()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
        // Any runtime exception in the lookup chain has been logged by now, and the test then
        // answers false.
        return false;
    }
}
