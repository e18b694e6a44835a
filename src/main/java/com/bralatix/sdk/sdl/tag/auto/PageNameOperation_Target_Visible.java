/*
 * Tests whether the target of the current page name operation is visible in the scope's context.
 * As a BooleanTag it returns a plain value, and failures become false after logging.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.target.visible
 * </p>
 */
public final class PageNameOperation_Target_Visible extends BooleanTag
{
 public PageNameOperation_Target_Visible(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will evaluate to true if target visible.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // isVisible receives the scope's context, and its answer is returned directly.
            boolean visible = pageNameOperation.getTarget().isVisible(sdlScope.getContext());
            return visible;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // A missing operation, a null target or any runtime error therefore makes the condition
        // false rather than interrupting the template.
        return false;
    }
}
