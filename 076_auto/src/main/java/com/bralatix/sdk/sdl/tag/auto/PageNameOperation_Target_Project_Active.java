package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.target.project.active
 * </p>
 */
public final class PageNameOperation_Target_Project_Active extends BooleanTag
{

/**
 * The tag will evaluate to true if target project active.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        // A null operation, target or project throws NullPointerException, which is logged. The
        // tag then falls through to false, matching an inactive project.
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            boolean active = pageNameOperation.getTarget().getProject().isActive();
            return active;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // The default for every caught failure is false.
        return false;
    }
}
