/*
 * Boolean tag reporting isHidden, evaluated against the scope's context, for the traction id under
 * the name of the scope's "current.PageNameOperation" variable.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Name_TractionId_Hidden extends BooleanTag
{
    public PageNameOperation_Name_TractionId_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            // getContext is read from the same scope that supplied the variable, so the check uses
            // that evaluation's context.
            return (scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().isHidden(scope.getContext()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
        return false;
    }
}
