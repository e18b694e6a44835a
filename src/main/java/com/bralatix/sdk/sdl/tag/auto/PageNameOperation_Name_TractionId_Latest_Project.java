/*
 * Supplies AbstractProjectTag with a Project: getProject of the latest value of the traction id
 * found via getName on the scope variable "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_Name_TractionId_Latest_Project extends AbstractProjectTag
{
    public PageNameOperation_Name_TractionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    protected final Project getProject(Scope scope)
    {
        try
        {
            return (scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).getProject());
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
        // Unlike the boolean and writing tags, failure here yields null, which is returned to the
        // caller of getProject after the warning is logged.
        return null;
    }
}
