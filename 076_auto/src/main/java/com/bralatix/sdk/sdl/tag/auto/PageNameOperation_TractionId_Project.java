/*
 * Supplies ProjectTag with the project of the current.PageNameOperation's traction id itself, not
 * of its original, and returns null on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PageNameOperation_TractionId_Project extends ProjectTag
{
    protected final Project getProject(
        Scope p_scope
    )
    {
        // Only the operation and its traction id are dereferenced here, so fewer nulls can trigger
        // the missing-object warning than in the tags built on the original.
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            return operation.getTractionId().getProject();
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        return null;
    }
}
