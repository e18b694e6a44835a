/*
 * Reports whether the original behind the current PageNameOperation's TractionId is historic in
 * the scope's context, reading the operation from the scope variable "current.PageNameOperation".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Original_Historic extends BooleanTag
{
    public PageNameOperation_TractionId_Original_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(
        Scope p_scope
    )
    {
        try
        {
            final PageNameOperation operation = p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // A null operation, TractionId or original throws here; it is logged as a missing
            // object and the tag falls through to false.
            return operation.getTractionId().getOriginal().isHistoric(p_scope.getContext());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
        return false;
    }
}
