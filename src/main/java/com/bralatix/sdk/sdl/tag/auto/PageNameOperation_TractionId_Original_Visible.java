/*
 * Boolean SDL tag reporting whether the original of the current PageNameOperation's traction id is
 * visible for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Original_Visible extends BooleanTag
{
    public PageNameOperation_TractionId_Original_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(
        Scope p_scope
    )
    {
        try
        {
            final PageNameOperation operation = p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            return operation.getTractionId().getOriginal().isVisible(p_scope.getContext());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        // Returned after a logged failure, so a missing operation or original reads as not
        // visible, the same result as when isVisible returns false.
        return false;
    }
}
