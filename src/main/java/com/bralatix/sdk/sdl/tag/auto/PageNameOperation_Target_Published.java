/*
 * Tests whether the target of the current page name operation is published in the scope's context,
 * reading the target directly rather than its original. Any failure is logged, and the condition
 * then evaluates to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.target.published
 * </p>
 */
public final class PageNameOperation_Target_Published extends BooleanTag
{
 public PageNameOperation_Target_Published(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will evaluate to true if target published.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // The scope's context is passed to isPublished, and its answer is returned unchanged.
            boolean published = pageNameOperation.getTarget().isPublished(sdlScope.getContext());
            return published;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a handler has logged, so a missing operation or target makes the
        // condition false instead of failing the template.
        return false;
    }
}
