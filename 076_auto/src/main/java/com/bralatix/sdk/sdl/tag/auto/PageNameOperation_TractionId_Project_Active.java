/*
 * Boolean tag that is true when the project of the current.PageNameOperation's traction id is
 * active; unlike the original-based tags, it passes no scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Project_Active extends BooleanTag
{
    public final boolean isTrue(
        Scope p_scope
    )
    {
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            return operation.getTractionId().getProject().isActive();
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        // A null operation, traction id or project makes the condition false after a warning is
        // logged.
        return false;
    }
}
