/*
 * Supplies the project of the target's original object to AbstractProjectTag, which decides what
 * to output from it. Lookup errors are logged and turned into a null project rather than
 * propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.original.project
 * </p>
 */
public final class PageNameOperation_Target_Original_Project extends AbstractProjectTag
{
 public PageNameOperation_Target_Original_Project(Configuration configuration) {
     super(configuration);
 }

/**
 * The method will return the target original project.
 */
    @Override
protected final Project getProject(Scope sdlScope)
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // Each link in operation, target and original may be absent, and dereferencing a
            // missing one jumps straight to the NullPointerException handler.
            Project project = pageNameOperation.getTarget().getOriginal().getProject();
            return project;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the handlers has logged, because success returns inside the
        // try; callers of getProject get null whenever resolution fails.
        return null;
    }
}
