/*
 * Supplies ProjectTag with the project of the original of the current.PageNameOperation's traction
 * id, and returns null when that lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PageNameOperation_TractionId_Original_Project extends ProjectTag
{
    protected final Project getProject(
        Scope p_scope
    )
    {
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            return operation.getTractionId().getOriginal().getProject();
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        // This line is reached only after a logged exception, and null is the failure value handed
        // back to ProjectTag.
        return null;
    }
}
