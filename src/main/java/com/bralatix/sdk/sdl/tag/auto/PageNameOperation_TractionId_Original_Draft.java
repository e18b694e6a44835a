/*
 * Boolean SDL tag reporting whether the original of the current PageNameOperation's traction id is
 * a draft, judged against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Original_Draft extends BooleanTag
{
    public PageNameOperation_TractionId_Original_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(
        Scope p_scope
    )
    {
        try
        {
            // The lookup names both the variable key and the expected class, so the result is used
            // in the getter chain without a cast.
            final PageNameOperation operation = p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            return operation.getTractionId().getOriginal().isDraft(p_scope.getContext());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        return false;
    }
}
