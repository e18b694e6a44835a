package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>
 * SDL tag that will evaluate to true if $PageNameOperation.traction_id.current
 * </p>
 */
public final class PageNameOperation_TractionId_Current extends BooleanTag
{
 public PageNameOperation_TractionId_Current(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will evaluate to true if traction id current.
 */
    @Override
public final boolean isTrue(Scope sdlScope)
    {
        // A null operation or traction id is caught and logged, and the tag falls through to
        // false. Whether the id is current is judged against the scope context.
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            boolean current = pageNameOperation.getTractionId().isCurrent(sdlScope.getContext());
            return current;
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
        // Every failure path ends here, so a failed lookup reads as not current.
        return false;
    }
}
