/*
 * Gives ProjectTag the project of the PageNameOperation's target taken from the scope. When the
 * target is absent or evaluation fails, it logs and returns null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project
 * </p>
 */
public final class PageNameOperation_Target_Project extends ProjectTag
{
/**
 * The method will return the target project.
 */
    @Override
protected final Project getProject(Scope sdlScope)
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            Project project = pageNameOperation.getTarget().getProject();
            // The project is returned as is, including null, which ProjectTag then receives the
            // same way as the failure case.
            return project;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
