package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.traction_id.draft
 * </p>
 */
public final class PageNameOperation_TractionId_Draft extends BooleanTag
{
 public PageNameOperation_TractionId_Draft(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will evaluate to true if traction id draft.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        // A missing operation or traction id is logged as a missing object and yields false, the
        // same as not a draft. Draft state is read with the scope context.
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            boolean draft = pageNameOperation.getTractionId().isDraft(sdlScope.getContext());
            return draft;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // Every caught failure returns this false.
        return false;
    }
}
