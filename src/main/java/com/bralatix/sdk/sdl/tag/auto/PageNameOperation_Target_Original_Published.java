/*
 * Answers whether the target's original object of the current page name operation is published,
 * checked with the scope's context. As a BooleanTag it yields plain true or false, and every
 * failure becomes false after logging.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.target.original.published
 * </p>
 */
public final class PageNameOperation_Target_Original_Published extends BooleanTag
{
 public PageNameOperation_Target_Original_Published(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will evaluate to true if target original published.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // isPublished receives the scope's context as its argument; the tag passes the answer
            // through without interpreting it.
            boolean published = pageNameOperation.getTarget().getOriginal().isPublished(sdlScope.getContext());
            return published;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // A missing operation or any runtime error therefore reads as not published: an absent
        // target makes the condition false rather than aborting the template.
        return false;
    }
}
